/*
 * Lists the reads needed to add check dimensions in bulk to versioned accounts. These are single
 * accounts, the org subtree, and the account subtree over an org range. Each org's use of the
 * account versions is included, along with rows of accounts, orgs and dimension types by ID. The
 * last reads tell whether latest accounts already hold the dimensions and which accounts have
 * business data after a date.
 */
package kd.fi.bd.accversion;

import com.google.common.collect.Table;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

/**
 * 科目版本化批量新增核算维度所需的数据服务
 */
public interface AddingAssistService {

    /**
     * 按科目ID读取科目的指定字段
     */
    DynamicObject queryAccountDynObj(long accountId, String... fields);

    /**
     * 组织及其全部下级组织构成的组织树
     *
     * @param view 组织视图（10：核算视图）
     */
    BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(int view, long orgId);

    /**
     * 科目及其全部下级科目构成的科目树（按编码），科目取组织范围内使用的最新版本
     */
    BiTreeNode<String, AccountVO> buildSubTreeByAccountNumber(long accountTableId, String number, String longNumber, List<Long> orgIds);

    /**
     * 各组织下该科目及其下级科目的使用情况
     *
     * @param accountId 科目（主科目ID）
     */
    Map<Long, OrgAccOwnershipVO> getAllSubLatestAccountInfoInUseOrgRange(long accountId, List<Long> orgIds, Date versionDate);

    /**
     * Account rows for the given IDs, keyed by account ID.
     */
    Map<Long, DynamicObject> loadAccountIdDynObjMap(Set<Long> accountIds);

    /**
     * Org rows for the given IDs, keyed by org ID.
     */
    Map<Long, DynamicObject> loadOrgIdDynObjMap(List<Long> orgIds);

    /**
     * Check-dimension type rows for the given IDs, keyed by their ID.
     */
    Map<Long, DynamicObject> loadAssistIdDynObjMap(Set<Long> assistIds);

    /**
     * 组织下各编码的最新科目是否已包含全部待新增的核算维度
     *
     * @return 组织ID - 科目编码 - 是否已包含
     */
    Map<Long, Map<String, Boolean>> isAccountIncludeAssist(Map<Long, OrgAccOwnershipVO> orgAccOwnership, List<AssistEntryVO> addingAssists);

    /**
     * 指定日期之后是否存在业务数据
     *
     * @return 组织ID - 科目ID - 业务类型（位标记，见AccountBizCheckUtil.BizType）
     */
    Table<Long, Long, Integer> batchCheckAfterSpecificDate(Map<Long, Set<Long>> orgAccountMap, Date specificDate);
}
