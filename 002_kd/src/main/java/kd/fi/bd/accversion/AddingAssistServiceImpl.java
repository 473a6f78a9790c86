/*
 * Reads the data behind bulk dimension adding through the ORM query services. It covers single
 * accounts, the org subtree of a view, and the sub-account tree over an org range. It also covers
 * each org's version use of an account, rows of accounts, orgs and dimension types by ID, and
 * whether each org's latest accounts already carry the dimensions. The account tree and the
 * ownership map both go through queryOrgAccounts, which limits rows to the table, the long-number
 * subtree and what the org may use. The business-data check is passed to AccountBizCheckUtil.
 */
package kd.fi.bd.accversion;

import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.AccountBizCheckUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

/**
 * 科目版本化批量新增核算维度的数据服务：读取科目、组织树及各组织的科目使用情况
 */
public class AddingAssistServiceImpl implements AddingAssistService {

    /**
     * Account view entity used by every account query here.
     */
    private static final String ACCOUNT = "bd_accountview";

    @Override
    public DynamicObject queryAccountDynObj(long accountId, String... fields) {
        // The field names are joined into one comma list, so ("longnumber", "accounttable") loads
        // "longnumber,accounttable".
        return BusinessDataServiceHelper.loadSingle(accountId, ACCOUNT, String.join(",", fields));
    }

    @Override
    public BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(int view, long orgId) {
        String viewNumber = String.valueOf(view);
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, Collections.singletonList(orgId), true);
        Map<Long, DynamicObject> orgDynObjs = loadOrgIdDynObjMap(orgIds);
        Map<Long, BiTreeNode<Long, OrgVO>> nodes = new LinkedHashMap<>(orgIds.size() + 1);
        // The root is put first so that it stays the first entry and the computeIfAbsent below
        // never replaces it.
        nodes.put(orgId, createOrgNode(orgId, orgDynObjs.get(orgId)));
        for (Long id : orgIds) {
            // Adds a node for each listed ID. An ID already present, such as the root, keeps its
            // first node, so duplicates are dropped.
            nodes.computeIfAbsent(id, k -> createOrgNode(k, orgDynObjs.get(k)));
        }
        // Each org hangs under its direct superior; the subtree holds every superior except the
        // root's own.
        for (Map.Entry<Long, BiTreeNode<Long, OrgVO>> entry : nodes.entrySet()) {
            if (entry.getKey() == orgId) {
                continue;
            }
            // Only the first direct superior is taken as the parent.
            List<Long> superiors = OrgUnitServiceHelper.getSuperiorOrgs(viewNumber, entry.getKey());
            BiTreeNode<Long, OrgVO> parent = CollectionUtils.isEmpty(superiors) ? null : nodes.get(superiors.get(0));
            // An org with no superior, or whose superior is outside the loaded subtree, is hung
            // under the root.
            entry.getValue().setParent(Objects.isNull(parent) ? nodes.get(orgId) : parent);
        }
        // Each non-root node now has a parent inside the map, so the root reaches the whole
        // subtree.
        return nodes.get(orgId);
    }

    private static BiTreeNode<Long, OrgVO> createOrgNode(long orgId, DynamicObject orgDynObj) {
        // An org with no loaded row still gets a node, with an empty number and name.
        OrgVO orgVO = Objects.isNull(orgDynObj) ? new OrgVO(orgId, "", "")
                : new OrgVO(orgId, orgDynObj.getString("number"), orgDynObj.getString("name"));
        return new BiTreeNode<>(orgId, orgVO);
    }

    @Override
    public BiTreeNode<String, AccountVO> buildSubTreeByAccountNumber(long accountTableId, String number, String longNumber, List<Long> orgIds) {
        // Latest versions used by any org of the range, one per long number.
        Map<String, DynamicObject> longNumberAccounts = new LinkedHashMap<>(16);
        for (Long orgId : orgIds) {
            // Keeps only the latest version: rows whose end date equals the shared open end date.
            QFilter latest = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
            for (DynamicObject account : queryOrgAccounts(orgId, accountTableId, longNumber, "id,number", latest)) {
                // The first org in the list that uses a long number supplies its row. Later orgs
                // with the same long number are ignored.
                longNumberAccounts.putIfAbsent(account.getString("longnumber"), account);
            }
        }
        // Removed so the root is not built twice below. When no org uses the root account, its
        // node gets ID 0.
        DynamicObject rootAccount = longNumberAccounts.remove(longNumber);
        BiTreeNode<String, AccountVO> root = new BiTreeNode<>(number,
                new AccountVO(Objects.isNull(rootAccount) ? 0L : rootAccount.getLong("id"), number, longNumber));
        Map<String, BiTreeNode<String, AccountVO>> nodes = new HashMap<>(longNumberAccounts.size() + 1);
        nodes.put(longNumber, root);
        for (DynamicObject account : longNumberAccounts.values()) {
            // The tree node is keyed by account number, while this map is keyed by long number for
            // the parent lookup.
            nodes.put(account.getString("longnumber"),
                    new BiTreeNode<>(account.getString("number"), new AccountVO(account.getLong("id"), account.getString("number"), account.getString("longnumber"))));
        }
        // A node hangs under the nearest existing account of its long number prefix, e.g.
        // "1001_01_02" under "1001_01", or under "1001" when "1001_01" is not used.
        for (Map.Entry<String, BiTreeNode<String, AccountVO>> entry : nodes.entrySet()) {
            if (longNumber.equals(entry.getKey())) {
                continue;
            }
            // Parents are looked up only after all nodes exist, so the HashMap's iteration order
            // does not change the result.
            String parentLongNumber = StringUtils.substringBeforeLast(entry.getKey(), "_");
            // With root "1001_01", the entry "1001_01_02_03" first tries "1001_01_02" and, if that
            // is absent, "1001_01", which is the root.
            while (!nodes.containsKey(parentLongNumber) && parentLongNumber.contains("_")) {
                parentLongNumber = StringUtils.substringBeforeLast(parentLongNumber, "_");
            }
            // When no prefix is found, the walk ends at the first segment and the node falls back
            // to the root.
            entry.getValue().setParent(nodes.getOrDefault(parentLongNumber, root));
        }
        return root;
    }

    @Override
    public Map<Long, OrgAccOwnershipVO> getAllSubLatestAccountInfoInUseOrgRange(long accountId, List<Long> orgIds, Date versionDate) {
        DynamicObject rootAccount = queryAccountDynObj(accountId, "longnumber", "accounttable");
        // The table ID is read from the loaded accounttable reference.
        long accountTableId = rootAccount.getLong("accounttable_id");
        String longNumber = rootAccount.getString("longnumber");
        Map<Long, OrgAccOwnershipVO> ownerships = new LinkedHashMap<>(orgIds.size());
        Date endDate = AccountVersionUtil.getEndDate();
        for (Long orgId : orgIds) {
            OrgAccOwnershipVO ownership = new OrgAccOwnershipVO(orgId);
            // Every version the org uses is kept; the one ending on the end date is the latest.
            for (DynamicObject account : queryOrgAccounts(orgId, accountTableId, longNumber, "id,number,enddate")) {
                // A version whose end date equals the open end date is flagged latest; one that
                // ended earlier is kept but not flagged.
                ownership.addAccount(account.getLong("id"), account.getString("number"), endDate.compareTo(account.getDate("enddate")) == 0);
            }
            // An org that uses none of the accounts still gets an empty ownership entry.
            ownerships.put(orgId, ownership);
        }
        return ownerships;
    }

    /**
     * The account and its sub-accounts in the table that the org may use.
     */
    private static DynamicObjectCollection queryOrgAccounts(long orgId, long accountTableId, String longNumber, String fields, QFilter... others) {
        QFilter filter = new QFilter("accounttable", "=", accountTableId);
        // The pattern "1001%" also catches siblings, which are removed after the query.
        filter.and(new QFilter("longnumber", "like", longNumber + "%"));
        // When no filter is returned, the rows are not restricted by org.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, orgId);
        if (!Objects.isNull(baseDataFilter)) {
            filter.and(baseDataFilter);
        }
        for (QFilter other : others) {
            filter.and(other);
        }
        // "like" also matches numbers that merely start alike (1001 and 10011), so only the account
        // itself and long numbers below it are kept.
        DynamicObjectCollection accounts = QueryServiceHelper.query(ACCOUNT, fields + ",longnumber", filter.toArray());
        // With longNumber "1001", the rows "1001" and "1001_02" stay and "10011" is removed.
        accounts.removeIf(x -> !longNumber.equals(x.getString("longnumber")) && !x.getString("longnumber").startsWith(longNumber + "_"));
        return accounts;
    }

    @Override
    public Map<Long, DynamicObject> loadAccountIdDynObjMap(Set<Long> accountIds) {
        return loadIdDynObjMap(ACCOUNT, "id,number,longnumber,startdate,enddate,createorg,masterid", accountIds);
    }

    @Override
    public Map<Long, DynamicObject> loadOrgIdDynObjMap(List<Long> orgIds) {
        return loadIdDynObjMap("bos_org", "id,number,name", orgIds);
    }

    @Override
    public Map<Long, DynamicObject> loadAssistIdDynObjMap(Set<Long> assistIds) {
        return loadIdDynObjMap("bd_asstacttype", "id,number,name,flexfield,valuetype", assistIds);
    }

    private static Map<Long, DynamicObject> loadIdDynObjMap(String entity, String fields, Collection<Long> ids) {
        // Empty input returns an empty map without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return new HashMap<>(0);
        }
        // Loaded through the cache service, which keys rows by Object.
        Map<Object, DynamicObject> dynObjs = BusinessDataServiceHelper.loadFromCache(entity, fields, new QFilter("id", "in", ids).toArray());
        Map<Long, DynamicObject> result = new HashMap<>(dynObjs.size());
        // Keys are converted through their text, so both Long and String keys become Long.
        dynObjs.forEach((k, v) -> result.put(Long.valueOf(k.toString()), v));
        return result;
    }

    @Override
    public Map<Long, Map<String, Boolean>> isAccountIncludeAssist(Map<Long, OrgAccOwnershipVO> orgAccOwnership, List<AssistEntryVO> addingAssists) {
        Set<Long> addingAssistIds = addingAssists.stream().map(AssistEntryVO::getId).collect(Collectors.toSet());
        // The latest account IDs of all orgs are gathered so the dimension entries are loaded in
        // one query.
        Set<Long> latestAccIds = orgAccOwnership.values().stream().flatMap(x -> x.getLatestAccIds().stream()).collect(Collectors.toSet());
        Map<Long, Set<Long>> accountAssistIds = new HashMap<>(latestAccIds.size());
        // Skipped when no org has a latest account, which avoids an empty "in" filter.
        if (!latestAccIds.isEmpty()) {
            for (DynamicObject account : BusinessDataServiceHelper.load(ACCOUNT, "id,checkitementry.asstactitem",
                    new QFilter("id", "in", latestAccIds).toArray())) {
                // For each account, the set of dimension type IDs already on its check item
                // entries.
                accountAssistIds.put(account.getLong("id"), account.getDynamicObjectCollection("checkitementry").stream()
                        .map(x -> x.getLong("asstactitem_id")).collect(Collectors.toSet()));
            }
        }
        // An account counts as including the assists only when it already has all of them.
        Map<Long, Map<String, Boolean>> result = new HashMap<>(orgAccOwnership.size());
        orgAccOwnership.forEach((orgId, ownership) -> {
            Map<String, Boolean> numberIncluded = new HashMap<>(ownership.getNumberLatestAccId().size());
            ownership.getNumberLatestAccId().forEach((number, accId) ->
                    numberIncluded.put(number, accountAssistIds.getOrDefault(accId, Collections.emptySet()).containsAll(addingAssistIds)));
            result.put(orgId, numberIncluded);
        });
        return result;
    }

    @Override
    public Table<Long, Long, Integer> batchCheckAfterSpecificDate(Map<Long, Set<Long>> orgAccountMap, Date specificDate) {
        // Result keys are org ID and account ID; the value holds bit flags of business types.
        return AccountBizCheckUtil.batchCheckAfterSpecificDate(orgAccountMap, specificDate);
    }
}
