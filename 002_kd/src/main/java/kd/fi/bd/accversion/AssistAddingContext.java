/*
 * Loads and holds what one assist-adding run needs: the org subtree, the account subtree under the
 * root account, and maps precomputed from both that the validation task reads instead of querying
 * per pair. The constructor resolves the root account, builds both trees, settles which orgs are
 * in scope and then calls initContext, which fills the intermediate maps through
 * AddingAssistService. initRootTask is a separate step that builds the task tree from the two
 * trees and this context, so it must follow construction. Until it runs, getRootTask returns null.
 */
package kd.fi.bd.accversion;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.enhance.treetask.AddingAssistAdapter;
import kd.fi.bd.enhance.treetask.AddingAssistAdapter.TaskContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

/**
 * 辅助核算添加上下文类
 * 记录组织树、账号树以及计算所需的中间数据
 */
public class AssistAddingContext {

    private static final Log LOG = LogFactory.getLog(AssistAddingContext.class);

    private final AddingAssistService addingAssistService;

    // 上下文参数
    private final BiTreeNode<Long, OrgVO> rootOrg;
    /**
     * Holds the master id resolved by BDUtil.getCurrOrgFirstMasterId, not the id passed to the
     * constructor; initContext queries ownership with this value.
     */
    private final long rootAccountId;
    private final BiTreeNode<String, AccountVO> rootAccount;
    private DependBiTreeNode<TaskContext> rootTask;

    // 计算参数
    private final Long accountTableId;
    private final String rootAccountNumber;
    private final Date versionDate;
    private final List<AssistEntryVO> addingAssitList;
    /**
     * The orgs in scope: only the root org under the shared control strategy, and otherwise every
     * id collected from the org subtree.
     */
    private List<Long> useOrgIdList;

    // 计算中间状态数据
    private Map<Long, OrgAccOwnershipVO> orgAccNumberShip;
    /**
     * Every account id listed in any org's ownership entry; this set decides which account
     * DynamicObjects are loaded.
     */
    private Set<Long> allAccountIdSet;
    private Set<Long> allCreateOrgAccountIdSet;
    /**
     * Maps each org to its account numbers, each flagged by whether the assists being added are
     * already present.
     */
    private Map<Long, Map<String, Boolean>> orgIdAccountIncudeAssistMap;
    private Map<Long, DynamicObject> accountIdDynObjMap;
    private Map<Long, DynamicObject> orgIdDynObjMap;
    private Map<Long, DynamicObject> assistIdDynObjMap;
    /**
     * Rows are org ids and columns are account ids; each value is the business type code that the
     * validation task expands. Only each org's latest account ids are checked.
     */
    private Table<Long, Long, Integer> orgIdAccountIdBizTable;

    // 初始化参数
    public AssistAddingContext(long rootAccountId, final long rootOrgId, final long accountTableId, final Date versionDate,
                               final List<AssistEntryVO> addingAssitList, AddingAssistService addingAssistService) {
        // The order matters here. The account number must be known before the master id and the
        // account tree can be resolved, and the org list must exist before the account tree is
        // built and initContext runs.
        long tick = System.currentTimeMillis();
        this.addingAssistService = addingAssistService;
        DynamicObject accountDyn = addingAssistService.queryAccountDynObj(rootAccountId, "number", "longnumber", "ctrlstrategy");
        boolean isShareCtrlStrategy = AccountVersionUtil.isShareCtrlStrategy(accountDyn);
        this.rootAccountNumber = accountDyn.getString("number");
        // 取当前组织下该科目的首个主科目id
        long masterId = BDUtil.getCurrOrgFirstMasterId(rootAccountId, rootOrgId, accountTableId, rootAccountNumber);
        this.rootAccountId = masterId;
        this.accountTableId = accountTableId;
        this.versionDate = versionDate;
        this.addingAssitList = Collections.unmodifiableList(addingAssitList);
        // 初始化组织树
        this.rootOrg = addingAssistService.buildSubTreeByOrgId(10, rootOrgId);
        // 共享控制策略下只需要起始组织
        if (isShareCtrlStrategy) {
            this.useOrgIdList = new ArrayList<>(10);
            this.useOrgIdList.add(rootOrgId);
            List<BiTreeNode<Long, OrgVO>> childs = this.rootOrg.getChild();
            if (!childs.isEmpty()) {
                // Detaches every child of the root, leaving the org tree as the root alone. It
                // iterates from the last index, so if detaching removes a child from this list,
                // the indices of the children not yet visited stay valid.
                for (int i = childs.size() - 1; i >= 0; i--) {
                    childs.get(i).disconnectParent();
                }
            }
        } else {
            // Outside the shared strategy the list is unmodifiable, while the shared-strategy list
            // above stays mutable.
            this.useOrgIdList = Collections.unmodifiableList(new ArrayList<>(this.rootOrg.collect(BiTreeNode::getId)));
        }

        // The account subtree is limited to the orgs in useOrgIdList, so it is built only after
        // that list is settled.
        this.rootAccount = addingAssistService.buildSubTreeByAccountNumber(accountTableId,
                rootAccountNumber, accountDyn.getString("longnumber"), useOrgIdList);

        // 初始化上下文
        this.initContext();
        // Logs the rootAccountId argument, which can differ from the resolved master id held in
        // the field.
        LOG.info(String.format("assist_adding_context initialization on org: %s, account id: %s cost: %s", rootOrgId, rootAccountId,
                System.currentTimeMillis() - tick));
    }

    /**
     * Each load depends on the one before it. Account ids come from the ownership map, their
     * DynamicObjects come from those ids, and the create-org set keeps the objects whose
     * createorg_id is among the orgs in scope. Every map is derived from useOrgIdList and
     * versionDate, so a list set through setUseOrgIdList reaches these maps only after initContext
     * runs again.
     */
    public final void initContext() {
        this.orgAccNumberShip = addingAssistService.getAllSubLatestAccountInfoInUseOrgRange(rootAccountId, useOrgIdList, versionDate);
        LOG.info(String.format("org_acc_number_ship init is : %s",
                this.orgAccNumberShip.values().stream().map(x -> x.getLogStr()).collect(Collectors.joining("\n"))));
        this.allAccountIdSet = orgAccNumberShip.values().stream().flatMap(x -> x.getAllAccIds().stream()).collect(Collectors.toSet());
        this.accountIdDynObjMap = addingAssistService.loadAccountIdDynObjMap(allAccountIdSet);
        this.allCreateOrgAccountIdSet = this.accountIdDynObjMap.values().stream().filter(x -> useOrgIdList.contains(x.getLong("createorg_id")))
                .map(x -> x.getLong("id")).collect(Collectors.toSet());

        this.orgIdDynObjMap = addingAssistService.loadOrgIdDynObjMap(useOrgIdList);
        Set<Long> assistIdSet = this.addingAssitList.stream().map(AssistEntryVO::getId).collect(Collectors.toSet());
        this.assistIdDynObjMap = addingAssistService.loadAssistIdDynObjMap(assistIdSet);
        this.orgIdAccountIncudeAssistMap = addingAssistService.isAccountIncludeAssist(orgAccNumberShip, this.addingAssitList);

        // Only each org's latest account ids go into the business check, so earlier versions are
        // not tested against versionDate.
        Map<Long, Set<Long>> orgAccountMap = orgAccNumberShip.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().getLatestAccIds()));

        this.orgIdAccountIdBizTable = addingAssistService.batchCheckAfterSpecificDate(orgAccountMap, versionDate);

    }

    /**
     * Builds the task tree from the org and account trees and hands it this context, so
     * initContext must already have run, which the constructor ensures.
     */
    public final void initRootTask() {
        DependBiTreeNode<TaskContext> rootTask = AddingAssistAdapter.buildAccOrgTree(rootOrg, rootAccount, this);
        this.rootTask = rootTask;
    }

    /**
     * Empty when the org has no ownership entry or has no latest account under that number. The
     * validation task uses this to find the account version it checks.
     */
    public Optional<Long> tryGetAccountIdByOrgAndAccNum(long orgId, String accountNumber) {
        OrgAccOwnershipVO accOwnershipVO = this.getOrgAccNumberShip().get(orgId);
        if (Objects.isNull(accOwnershipVO)) {
            return Optional.empty();
        }
        Map<String, Long> accountNumberIdMap = accOwnershipVO.getNumberLatestAccId();
        Long accountId = accountNumberIdMap.get(accountNumber);
        if (Objects.isNull(accountId)) {
            return Optional.empty();
        }
        return Optional.of(accountId);
    }

    public Long getRootOrgId() {
        return rootOrg.getId();
    }

    public Long getRootAccountId() {
        return rootAccountId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public String getRootAccountNumber() {
        return rootAccountNumber;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    public List<AssistEntryVO> getAddingAssitList() {
        return addingAssitList;
    }

    public List<Long> getUseOrgIdList() {
        return useOrgIdList;
    }

    public void setUseOrgIdList(List<Long> useOrgIdList) {
        this.useOrgIdList = useOrgIdList;
    }

    public BiTreeNode<Long, OrgVO> getRootOrg() {
        return rootOrg;
    }

    public BiTreeNode<String, AccountVO> getRootAccount() {
        return rootAccount;
    }

    public Map<Long, OrgAccOwnershipVO> getOrgAccNumberShip() {
        return orgAccNumberShip;
    }

    public Set<Long> getAllAccountIdSet() {
        return allAccountIdSet;
    }

    public Set<Long> getAllCreateOrgAccountIdSet() {
        return allCreateOrgAccountIdSet;
    }

    public Map<Long, Map<String, Boolean>> getOrgIdAccountIncudeAssistMap() {
        return orgIdAccountIncudeAssistMap;
    }

    public Map<Long, DynamicObject> getAccountIdDynObjMap() {
        return accountIdDynObjMap;
    }

    public Map<Long, DynamicObject> getOrgIdDynObjMap() {
        return orgIdDynObjMap;
    }

    public Map<Long, DynamicObject> getAssistIdDynObjMap() {
        return assistIdDynObjMap;
    }

    public Table<Long, Long, Integer> getOrgIdAccountIdBizTable() {
        return orgIdAccountIdBizTable;
    }

    public DependBiTreeNode<TaskContext> getRootTask() {
        return rootTask;
    }

}
