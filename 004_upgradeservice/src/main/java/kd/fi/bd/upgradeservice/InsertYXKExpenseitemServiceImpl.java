/*
 * Presets a fixed list of expense items, with Chinese-locale names, when a data center has no
 * expense items of its own. afterExecuteSqlWithResult queries the expense item entity; if nothing
 * is found, it batch-inserts one row per entry into T_ER_EXPENSEITEM and one language row per
 * entry into T_ER_EXPENSEITEM_L on the sys route. The static arrays are parallel: entry i uses
 * names[i], FIDs[i] and FPKIDS[i], and each holds 22 entries.
 */
package kd.fi.bd.upgradeservice;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @Description  预置费用项目
 */

public class InsertYXKExpenseitemServiceImpl implements IUpgradeService {

    static String[] names = {"工资","奖金","社会保险费","商业保险费","住房公积金","职工福利费","职工教育经费","工会经费","业务招待费","固定资产折旧","无形资产摊销","党组织工作经费","佣金及手续费","咨询顾问费","差旅费","办公费","租赁费","劳务费","维修费","广告费","业务宣传费","其他"};
    /**
     * Each id is both FID and FMASTERID of its item and the FID that links its language row.
     */
    static Long[] FIDs = {1328324703164565504L, 1330244140507596800L, 1330244142109820928L, 1330244142109821952L, 1330244142109820929L, 1330244142109821953L, 1330244142109820930L, 1330244142109821954L, 1330244142109820931L, 1330244142109821955L, 1330244142109820932L, 1330244142109821956L, 1330244142109820933L, 1330244142109821957L, 1330244142109820934L, 1330244142109821958L, 1330244142109820935L, 1330244142109821959L, 1330244142109820936L, 1330244142109821960L, 1330244142109820937L, 1330244142109821961L};
    /**
     * Language-row primary keys, one per item, in the same order as names.
     */
    static String[] FPKIDS = {"254VRCVBTLXT","25D1D=D=LWIH","25D1D=SU58CD","25D1D=SU58CE","25D1D=SU58CF","25D1D=SU58CG","25D1D=SU58CH","25D1D=SU58CI","25D1D=SU58CJ","25D1D=SU58CK","25D1D=SU58CL","25D1D=SU58CM","25D1D=SU58CN","25D1D=SU58CO","25D1D=SU58CP","25D1D=SU58CQ","25D1D=SU58CR","25D1D=SU58CS","25D1D=SU58CT","25D1D=SU58CU","25D1D=SU58CV","25D1D=SU58CW"};

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("开始预置费用项目");
        // Three fixed ids are excluded from the query, so a data center holding only those items
        // still counts as empty and gets the preset.
        DynamicObjectCollection query = QueryServiceHelper.query("er_expenseitemedit", "id", new QFilter[]{new QFilter("id", "not in", new Long[]{100007L,100100L,743351311126277120L})});
        if(query.size()==0){
            String insertSql = "INSERT INTO T_ER_EXPENSEITEM(FDISABLERID,FPICURL,FPICCOCLOR,FPIC,FCOMPANYID,FBITINDEX,FISVACTAX,FCREATEORGID,FISSHOWINMOB,FISDEFAULT,FMASTERID,FREIMBURSEAMOUNTCTLCOUNT,FCTRLSTRATEGY,FCREATETIME,FENABLE,FREMARK,FEXPENSEITEMICON,FRELBILLTYPE,FLEVEL,FLONGNUMBER,FFULLNAME,FID,FTAXRATE,FREIMBDISC,FOFFSET,FISREIMBURSEAMOUNTCTL,FSOURCEDATAID,FNOINVOICE,FORGID,FSTATUS,FPARENTID,FREIMBURSEAMOUNTCTLMETHOD,FNUMBER,FNAME,FISRELATEDVEHICLE,FSOURCEBITINDEX,FISLEAF,FREIMCTLTYPE,FMODIFIERID,FMODIFYTIME,FISCOMMON,FCOMMENT,FCREATORID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            List<Object[]> insertList = new LinkedList<>();
            // A fixed instant rather than the clock time, used as both create time and modify time
            // of every row.
            Timestamp currentTime =  new Timestamp(1534521600000L);
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            for (int i = 0; i < names.length; i++) {
                // The first nine items get three zeros and the rest two, giving four-digit codes:
                // i=0 gives FYXM0001, i=8 gives FYXM0009, i=9 gives FYXM0010 and i=21 gives
                // FYXM0022.
                if(i<9){
                    // Values are positional and must follow insertSql's column order; rootOrgId
                    // fills FCREATEORGID and FORGID, the code fills FLONGNUMBER and FNUMBER, and
                    // each item is a level-1 leaf with parent 0.
                    insertList.add(new Object[]{0,' ',' ',' ',0,0,'0',rootOrgId,'0','0',FIDs[i],0,'5',currentTime,'1',' ',' ',' ',1,"FYXM000"+(i+1),names[i],FIDs[i],0,' ','0','0',0,'0',rootOrgId,'C',0,'A',"FYXM000"+(i+1),names[i],'0',0,'1','1',1,currentTime,'0',' ',1});
                }else{
                    insertList.add(new Object[]{0,' ',' ',' ',0,0,'0',rootOrgId,'0','0',FIDs[i],0,'5',currentTime,'1',' ',' ',' ',1,"FYXM00"+(i+1),names[i],FIDs[i],0,' ','0','0',0,'0',rootOrgId,'C',0,'A',"FYXM00"+(i+1),names[i],'0',0,'1','1',1,currentTime,'0',' ',1});
                }
            }
            DB.executeBatch(DBRoute.of("sys"), insertSql, insertList);

            String insertLanguageSql = "INSERT INTO T_ER_EXPENSEITEM_L(FDESCRIPTION,FID,FPKID,FLOCALEID,FREMARK,FFULLNAME,FNAME) VALUES (?,?,?,?,?,?,?)";
            List<Object[]> insertLanguageList = new LinkedList<>();
            for (int i = 0; i < FPKIDS.length; i++) {
                // Description and remark are a single space; full name and name both take the
                // item's name.
                insertLanguageList.add(new Object[]{' ',FIDs[i],FPKIDS[i],"zh_CN",' ',names[i],names[i]});
            }
            DB.executeBatch(DBRoute.of("sys"), insertLanguageSql, insertLanguageList);
            result.setLog("预置费用项目完成");
        }else{
            result.setLog("当前数据中心存在费用项目,不再预置");
        }
        return result;
    }
}
