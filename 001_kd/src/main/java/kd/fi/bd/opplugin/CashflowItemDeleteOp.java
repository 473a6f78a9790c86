/*
 * Deletes cash flow items through the base-data delete plugin. Before validators are added it
 * builds a comma-separated set of entity ids whose references to a cash flow item should not block
 * deletion and stores it in the operation option "ignorerefentityids", then lets the base class
 * add its validators and appends CashflowItemDeleteValidator. The set joins a fixed list, a system
 * property and, unless the ignorerefentitycheck property turns it off, entity ids read from the
 * metadata database. onPreparePropertys loads createorg so the added validator can group items by
 * creating org.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.form.plugin.bdctrl.BaseDataDeletePlugin;
import kd.fi.bd.service.balance.AppHelper;

public class CashflowItemDeleteOp extends BaseDataDeletePlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs){
        // The property defaults to "gl_voucher", which is already in the fixed set; because ids go
        // into a Set, a repeat is joined only once, e.g. a value "gl_voucher,xx_bill" adds only
        // xx_bill.
        String appendIds = AppHelper
            .getSystemProperty("fi.bd.account.delete.ignorerefentityids", "gl_voucher");

        Set<String> ignorerefSet = getIgnoreref();

        Collections.addAll(ignorerefSet, appendIds.split(","));
        appendIds = String.join(",", ignorerefSet);
        // The option is set before super.onAddValidators runs, so it is already present when the
        // base class adds its validators.
        this.getOption().setVariableValue("ignorerefentityids", appendIds);
        super.onAddValidators(addValidatorsEventArgs);
        addValidatorsEventArgs.getValidators().add(new CashflowItemDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        List<String> keys = e.getFieldKeys();
        // The delete validator groups items by createorg_id (creating org), so createorg must be loaded.
        keys.add("createorg");
    }



    /**
     * Returns a mutable set that starts with the fixed ids below; when the check is on, three
     * metadata queries widen it.
     */
    private Set<String> getIgnoreref() {

        Set<String> ignorerefSet = new HashSet(20);
        ignorerefSet.add("gl_voucher");
		ignorerefSet.add("gl_voucher_ajust");
        ignorerefSet.add("gl_voucher_cashflowedit");
        ignorerefSet.add("gl_voucher_ref");
        ignorerefSet.add("gl_cashflow");
        ignorerefSet.add("gl_cashflow_log");
        ignorerefSet.add("gl_initcashflow");
        ignorerefSet.add("gl_initacccurrent");
        ignorerefSet.add("gl_acnotice");
        ignorerefSet.add("gl_acccurrent");
        ignorerefSet.add("ai_bizvoucher");//凭证云(凭证平台)
        ignorerefSet.add("ict_relcfrecord");//司库
        ignorerefSet.add("ai_voucher");//业务凭证数据
        ignorerefSet.add("fr_manualtallybill");//手工编制分录

        ignorerefSet.add("gl_cfnotice"); //现金流量调节通知单

        ignorerefSet.add("gl_templatevoucher");
        ignorerefSet.add("gl_voucher_mid");

        //是否需要自动跳过引用校验 check--是 skip--否
        String ignorerefentitycheck= AppHelper
                .getSystemProperty("fi.bd.account.delete.ignorerefentitycheck", "check");

        // Any value other than exactly "check" (case-sensitive) returns only the fixed ids and
        // skips all three queries.
        if (!ignorerefentitycheck.equals("check")){/**跳过引用校验*/
            return ignorerefSet;
        }

        //添加所有外系统引用现金流量的单据id
        SqlBuilder allOutFiEntityIdSql=new SqlBuilder();
        // First query: entity types referencing gl_cashflowitem whose form belongs to an app in a
        // cloud whose number is not FI and whose table name is neither empty nor a single space.
        allOutFiEntityIdSql.append("select distinct re.fobjecttypeid", new Object[0]);
        allOutFiEntityIdSql.append("from t_meta_objecttyperef as re", new Object[0]);
        allOutFiEntityIdSql.append("inner join T_META_BIZUNITRELFORM as bf on bf.fformid =re.fentityid",new Object[0]);
        allOutFiEntityIdSql.append("inner join t_meta_bizapp as bizapp on bizapp.fid=bf.fbizappid",new Object[0]);
        allOutFiEntityIdSql.append("inner join t_meta_bizcloud as bizcloud on bizapp.fbizcloudid=bizcloud.fid",new Object[0]);
        allOutFiEntityIdSql.append("WHERE re.frefobjecttypeid='gl_cashflowitem'",new Object[0]);
        allOutFiEntityIdSql.append("and bizcloud.fnumber != 'FI'",new Object[0]);/*云不为FI*/
        allOutFiEntityIdSql.append("and re.ftablename != ''",new Object[0]);/*table name not empty*/
        allOutFiEntityIdSql.append("and re.ftablename != ' '",new Object[0]);
        try(final DataSet dataSet = DB
                .queryDataSet("CashflowItemDeleteOp", DBRoute.of("sys.meta"),allOutFiEntityIdSql)){
            for(final Row row : dataSet) {
                ignorerefSet.add(row.getString("fobjecttypeid"));
            }
        }

        // Second and third queries: map every id collected so far, fixed ones included, to its
        // table name, then collect each other entity type referencing gl_cashflowitem through one
        // of those same tables, so an entity sharing a table with an ignored entity is ignored
        // too.
        Set<String> ignorerefTablename = new HashSet(20);
        //根据外系统freferobjecttypeid主键->表名 ftablename
        final SqlBuilder findTableName = new SqlBuilder();
        // The IN list is never empty here, because the fixed ids were added before this point.
        findTableName.appendIn("select distinct ftablename from t_meta_entityinfo where fid",new ArrayList(ignorerefSet));
        //将所有的表名 ->table
        try (final DataSet dataSet = DB.queryDataSet("CashflowItemDeleteOp", DBRoute.of("sys.meta"), findTableName)) {
            for (final Row row : dataSet) {
                ignorerefTablename.add(row.getString("ftablename"));
            }
        }
        //通过表名 table -> fobjecttypeid
        if(ignorerefTablename.size()>0){
            final SqlBuilder sb = new SqlBuilder();
            sb.append("select distinct fobjecttypeid",new Object[0]);
            sb.append("from t_meta_objecttyperef",new Object[0]);
            sb.append("WHERE frefobjecttypeid ='gl_cashflowitem' ",new Object[0]);
            sb.appendIn("and ftablename",new ArrayList(ignorerefTablename));
            try (final DataSet dataSet = DB.queryDataSet("CashflowItemDeleteOp", DBRoute.of("sys.meta"), sb)) {
                for (final Row row : dataSet) {
                    ignorerefSet.add(row.getString("fobjecttypeid"));
                }
            }
        }
        return ignorerefSet;

    }

}
