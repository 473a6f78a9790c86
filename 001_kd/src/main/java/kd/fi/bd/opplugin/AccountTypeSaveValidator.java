/*
 * Validates each account type on save. Its name must be unique within its account table, leaving
 * out its own row. A child's accounttype must equal its parent's. A top-level type must not repeat
 * the accounttype and level of another type in the table. The checks add errors on their own, so
 * one record can get more than one message.
 */
package kd.fi.bd.opplugin;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目类别保存校验器
 */
public class AccountTypeSaveValidator extends AbstractValidator
{
    private static final String ENTITY_NAME = "bd_accounttype";

    /**
     * 设置实体标识
     */
    @Override
    public void initializeConfiguration()
    {
        super.initializeConfiguration();
        setEntityKey(ENTITY_NAME);
    }

    /**
     * 校验 1、同一科目表下科目类别不能重复 2、新增下级科目属性与上级科目属性保持一致
     */
    @Override
    public void validate()
    {
        for (ExtendedDataEntity dataEntity : this.dataEntities)
        {
            Object accounttype = dataEntity.getValue("accounttype");
            Object parentId = dataEntity.getValue("parent_id");
            // The metadata is only needed below to load the parent record.
            MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
            String name = dataEntity.getValue("name").toString();
            DynamicObject accounttable = dataEntity.getDataEntity().getDynamicObject("accounttableid");
            if (accounttable == null)
            {
                // A record without an account table is skipped; later records in the batch
                // are still checked.
                continue;
            }
            // 过滤条件
            QFilter qf1 = new QFilter("accounttableid", "=", accounttable.getPkValue());
            // 修改时过滤掉自身
            Object id = dataEntity.getBillPkId();
            if (!id.equals("0"))
            {
                // Leaving out its own row lets a saved record keep its name without counting as a
                // duplicate.
                qf1.and(new QFilter("id", "<>", id));
            }
            // Name equal AND same table AND, when set, not this row.
            QFilter qf2 = new QFilter("name", "=", name);
            qf2.and(qf1);
            // 该科目表下不允许同名
            String errorMess = "";
            errorMess =
                QueryServiceHelper.exists(ENTITY_NAME, qf2.toArray()) ? ResManager.loadKDString("该科目表下名称已存在", "AccountTypeSaveValidator_0",
                    "fi-bd-opplugin", new Object[0]) : "";
            if (!StringUtils.isBlank(errorMess))
            {
                addErrorMessage(dataEntity, errorMess);
            }
            // A parent_id of "0" marks a top-level type; any other value is loaded as the parent.
            if (!"0".equals(parentId.toString()))
            {
                // 上级加载为DynamicObject
                DynamicObject accountType = BusinessDataReader.loadSingle(parentId, type);
                // 上级科目的属性
                String parentAccountType = accountType.getString("accountType");
                // A null accounttype skips the match with the parent.
                if (accounttype != null && !accounttype.toString().equals(parentAccountType))
                {
                    errorMess = ResManager.loadKDString("科目属性与上级不符", "AccountTypeSaveValidator_1", "fi-bd-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, errorMess);
                }
            }
            else
            {
                // The level value is parsed from its string form; a non-numeric value throws
                // NumberFormatException.
                int level = Integer.parseInt(String.valueOf(dataEntity.getValue("level")));
                // Combined with the table filter and the level, so a second top-level type with
                // the same accounttype at level 1 in one table is rejected.
                QFilter qf3 = new QFilter("accounttype", "=", accounttype);
                QFilter qf4 = qf3.and(qf1);
                QFilter qf5 = qf4.and(new QFilter("level", "=", level));
                errorMess =
                    QueryServiceHelper.exists(ENTITY_NAME, qf5.toArray()) ? ResManager.loadKDString("该科目表下科目属性已存在", "AccountTypeSaveValidator_2",
                        "fi-bd-opplugin", new Object[0]) : "";
                if (!StringUtils.isBlank(errorMess))
                {
                    addErrorMessage(dataEntity, errorMess);
                }
            }
        }
    }
}
