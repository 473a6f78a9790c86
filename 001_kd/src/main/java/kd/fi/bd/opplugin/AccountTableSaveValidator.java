/*
 * Checks the account table's level string on save. It must have single digits split by '-', at
 * most ten parts and no zero part. For a table already in the database, the highest flevel among
 * its accounts in t_bd_account also limits the edit. The new string must keep at least that many
 * parts, and its leading parts up to that level must match the stored string. Each failure adds an
 * error for that entity and stops its checks.
 */
package kd.fi.bd.opplugin;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 科目表保存后判断是否影响编辑
 */
public class AccountTableSaveValidator extends AbstractValidator
{
    private static final String ACCOUNTLEVEL = "accountlevel";
    private static final String LEVELSPLIT = "-";
    /**
     * 设置实体标识
     */
    @Override
    public void initializeConfiguration()
    {
        super.initializeConfiguration();
        setEntityKey("bd_accounttable");
    }

    /**
     * 校验
     */
    @Override
    public void validate()
    {
        // Each failed check moves on to the next entity, so the remaining entities in the batch
        // are still checked.
        for (ExtendedDataEntity dataEntity : this.dataEntities)
        {
            // Calls toString directly, so a null accountlevel value throws here.
            String accountlevel = dataEntity.getValue(ACCOUNTLEVEL).toString();
            // 判断级次格式是否正确
            if (!isCorrectFormat(accountlevel))
            {
                addMessage(dataEntity, ResManager.loadKDString("科目级次格式不正确或级次超过十位", "AccountTableSaveValidator_0",
                        "fi-bd-opplugin", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }
            // Format alone allows any length, e.g. "1-1-1-1-1-1-1-1-1-1-1" has eleven parts and is
            // stopped here.
            if (accountlevel.split(LEVELSPLIT).length > 10)
            {
                addMessage(dataEntity, ResManager.loadKDString("级次超过十位", "AccountTableSaveValidator_1",
                        "fi-bd-opplugin", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }
            // Every part is one digit after the format check, so any "0" is a zero part, as in
            // "4-0-2".
            if (accountlevel.contains("0"))
            {
                addMessage(dataEntity, ResManager.loadKDString("级次不能设置为0", "AccountTableSaveValidator_2",
                        "fi-bd-opplugin", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }
            DynamicObject table = (DynamicObject) dataEntity.getDataEntity();
            // Only tables loaded from the database go through the account comparison; new tables
            // pass after the checks above.
            boolean isFromdatabase = table.getDataEntityState().getFromDatabase();
            if(isFromdatabase){//当在数据库中存在保存过数据时，即为编辑状态
                queryAcctLevel(table,accountlevel,dataEntity);
            }
        }
    }

    //查询科目最大级次，与科目表目前级次相比较，如果小于当前科目最大级次，或改变了原有级次的值，则不允许保存
    private void queryAcctLevel(DynamicObject table,String accountlevel,ExtendedDataEntity dataEntity){
        // %d needs an integer-typed primary key; a value of another type makes String.format
        // throw.
        String sql = String.format("select max(flevel) l from t_bd_account where faccounttableid=%d", table.getPkValue());
        try(DataSet dt = DB.queryDataSet("", DBRoute.of("fibd"), sql);){
            while (dt.hasNext()) {
                Row row = dt.next();
                // A null max means the table has no accounts yet, so any level change is allowed.
                if(row.get("l") == null){
                    return;
                }

                long l = row.getLong("l");
                if(l != 0L){
                    // Reads the stored level string, since the entity being saved already holds
                    // the new one.
                    DynamicObject tableInDB = QueryServiceHelper.queryOne("bd_accounttable", "accountlevel,maxlevel", new QFilter("id", "=", table.getPkValue()).toArray());
                    String accountlevelDB = tableInDB.getString(ACCOUNTLEVEL);
                    String[] splitTableLevelDB = accountlevelDB.split(LEVELSPLIT);
                    String[] splitTableLevel = accountlevel.split(LEVELSPLIT);


                    // Example: accounts reach level 3 and the new string "4-2" has 2 parts, so 2 <
                    // 3 fails.
                    if (splitTableLevel.length < l) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("当前科目表已有第%1$d级次的科目，无法删减科目表级次到%2$d级以下", "AccountTableSaveValidator_3",
                                        "fi-bd-opplugin", new Object[0]),
                                l,l),
                                ErrorLevel.Error);
                        return;
                    }
                    // Only the first l parts must match: with stored "4-2-2" and l = 2, "4-2-3"
                    // passes while "4-3-2" fails at i = 1 and reports level 2.
                    for (int i = 0; i < l; i++) {
                        String sDB = splitTableLevelDB[i];
                        String s = splitTableLevel[i];
                        if(!sDB.equals(s)){
                            addMessage(dataEntity, String.format(ResManager.loadKDString("当前科目表已有第%1$d级次的科目，无法修改科目表级次的第%2$d级", "AccountTableSaveValidator_4",
                                            "fi-bd-opplugin", new Object[0]),
                                    i+1,i+1),
                                    ErrorLevel.Error);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Even indexes must hold digits and odd indexes '-', and the last char must be a digit. So
     * "4-2-2" passes, while "4-22" fails at index 3 and "4-" fails on its last char. An
     * even-length string ends at an odd index, which must be '-', so only odd lengths can pass.
     */
    private Boolean isCorrectFormat(String str)
    {
        // 如果为空不符合
        if (StringUtils.isEmpty(str))
        {
            return false;
        }
        // 如果最后一位不等于数字
        if (!isDigit(String.valueOf(str.charAt(str.length() - 1))))
        {
            return false;
        }
        // 所有偶数位不等于数字
        for (int i = 0; i < str.length(); i = i + 2)
        {
            if (!isDigit(String.valueOf(str.charAt(i))))
            {
                return false;
            }
        }
        // 所有奇数为不等于-
        for (int j = 1; j < str.length(); j = j + 2)
        {
            if (!LEVELSPLIT.equals(String.valueOf(str.charAt(j))))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Called with one char at a time here; Character.isDigit also accepts non-ASCII Unicode
     * digits.
     */
    private Boolean isDigit(String str)
    {
        for (int i = 0; i < str.length(); i++)
        {
            if (!Character.isDigit(str.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }
}
