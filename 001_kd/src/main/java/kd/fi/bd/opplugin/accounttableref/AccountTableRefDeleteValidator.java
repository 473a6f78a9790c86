/*
 * Blocks deletion of an account table mapping once any organization has started enabling it. Each
 * entity is checked on its own. First it looks for enable records in bd_accttabref_record that
 * point at the mapping, and if any exist it rejects the delete and lists their organization names.
 * Otherwise it collects the creating organization plus the organizations assigned to the mapping's
 * master record. It then looks for book versions that match those organizations, the source and
 * target account tables and the enable date. A match means enabling was started but never
 * finished.
 */
package kd.fi.bd.opplugin.accounttableref;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.accounttableref.VirtualOrgExcuteParam;
import kd.fi.bd.util.QFBuilder;

/**
 * 1.该数据已经被组织启用，不能删除，报错。<br/>
 * 2.该数据已经被组织启用，但未完全启用成功，不能删除，请继续进行启用操作。<br/>
 */
public class AccountTableRefDeleteValidator extends AbstractValidator {

    private static final String NAME_SUFFIX = ".name";

    /**
     * 多个组织名称连接
     */
    private static final String DELIMITER = "、";

    private static final String FI = "fi";
    private static final String FUSEORGID = "fuseorgid";

    /**
     * The master id is appended to this prefix as a long, so the finished statement returns the
     * assigned organization ids for that one master record.
     */
    private static final String ASSIGN_SQL = "select fuseorgid from T_BD_ACCOUNTTABLEREFUSEREG u where fisassign = '1' and fdataid = ";

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        // Errors are attached to the entity that caused them, so one rejected mapping does not
        // stop the others from being validated.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            singleValidate(extendedDataEntity);
        }
    }

    private void singleValidate(ExtendedDataEntity extendedDataEntity) {

        // 1.新科目对照表已经被组织启用，不能删除
        DynamicObjectCollection orgDOs = QueryServiceHelper.query(
              "bd_accttabref_record", "org.name",
              new QFilter("accountref",
                        "=", extendedDataEntity.getBillPkId()).toArray());
        // The names are gathered into a List, so an organization with several enable records
        // appears more than once in the message, joined with DELIMITER.
        if (!orgDOs.isEmpty()) {
            List<String> orgNames = orgDOs.stream()
                    .map(x -> (x.getString("org.name")))
                    .collect(Collectors.toList());
            addErrorMessage(extendedDataEntity,
                    String.format(
                            ResManager.loadKDString("新科目对照表已经被组织 %s 启用，不能删除",
                            "AccountTableRefDeleteValidator_0", "fi-bd-opplugin"),
                            String.join(DELIMITER, orgNames)));
        } else {

            /*
             * 2.新科目对照表已经被组织启用，但未完全启用成功，不能删除，请继续进行启用操作。<br/>
             * 即对应上述 未 完全被启用的组织
             */
            DynamicObject refDO = extendedDataEntity.getDataEntity();

            Date enableDate = refDO.getDate("enabledate");
            long oldAcctTabId = refDO.getLong("oldacttable_id");
            long newAcctTabId = refDO.getLong("newacttable_id");
            long createOrgId = refDO.getLong("createorg_id");

            // The creating organization is added before the query, so the book-version filter has
            // at least one organization even when no assignment rows come back.
            Set<Long> assignOrgIds = new HashSet<>(16);

            // 创建组织
            assignOrgIds.add(createOrgId);

            // 被指定使用组织
            String sql = ASSIGN_SQL + refDO.getLong("masterid");
            // The DataSet is closed by try-with-resources once the rows have been read.
            try (DataSet ds = DB.queryDataSet(VirtualOrgExcuteParam.class.getName(),
                    DBRoute.of(FI), sql)) {
                for (Row row : ds) {
                    assignOrgIds.add(row.getLong(FUSEORGID));
                }
            }

            // 按指定使用组织、新旧科目表及启用日期过滤账簿版本
            QFBuilder qfBuilder = new QFBuilder();
            // A book version only counts as a leftover from this mapping when all four conditions
            // match, including the exact enable date.
            qfBuilder.add("org", "in", assignOrgIds);
            qfBuilder.add("oldaccttab", "=", oldAcctTabId);
            qfBuilder.add("accounttable", "=", newAcctTabId);
            qfBuilder.add("enabledate", "=", enableDate);

            Map<Object, DynamicObject> bookVersions = BusinessDataServiceHelper.loadFromCache(
              "gl_book_version", "org.name", qfBuilder.toArray());

            if (!bookVersions.isEmpty()) {
                // Collecting into a Set keeps each organization name once, even when it owns
                // several matching book versions.
                Set<String> orgNames = bookVersions.values().stream()
                        .map(x -> (x.getString("org.name"))).collect(Collectors.toSet());
                addErrorMessage(extendedDataEntity,
                        String.format(
                                ResManager.loadKDString("新科目对照表已经被组织 %s 启用，但未完全启用成功，不能删除，"
                                + "请继续进行启用操作",
                                "AccountTableRefDeleteValidator_1", "fi-bd-opplugin"),
                                String.join(DELIMITER, orgNames)));
            }
        }
    }
}
