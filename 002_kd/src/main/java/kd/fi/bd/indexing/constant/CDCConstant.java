/*
 * Holds shared settings for the change-data-capture tasks (entity and property names, task codes,
 * service thread count) and the timeout checks. Every checkTimeout overload uses a strict
 * greater-than, and the Date overloads treat a null date as not timed out. The one-argument forms
 * measure against the current clock with the one-hour default.
 */
package kd.fi.bd.indexing.constant;

import java.util.Date;

import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;

public class CDCConstant {
    public static int availableProcessors = Runtime.getRuntime().availableProcessors();
    /**
     * One hour in milliseconds: 60*60*1000 = 3,600,000.
     */
    public static final long Default_Task_Expired_Time = 60*60*1000;
    public static final Date Default_StartDt = IDataValueUtil.getDate("1900/01/01");

    //实体基础字段
    public static final String EN_CDC_ChangedRecHist = "bd_cdc_changedrechist";
    public static final String EN_CDC_TaskStatus = "bd_cdc_taskstatus";
    public static final String EN_Grp_OrgPeriod = "bd_grp_orgprd";

    public static final String Prop_RecID = "id";
    public static final String Prop_OwnerEntry = "entryid";
    public static final String Prop_OwnerRec = "ownerrec";

    /**
     * 服务线程数
     */
    public static final int CDC_Service_Thread_Cnt_GL = OptimizeControlPanel.getSysPropertyInteger("fi.cdc.thread.gl", 1);

    public static final int CDC_TASK_RegText = 0;
    public static final int CDC_TASK_Upload_RegText_To_ES = 1;
    /**
     * True only when currentDate is strictly past checkDateTime + interval; e.g. with check 1000
     * and interval 500, a current time of 1500 gives false and 1501 gives true.
     */
    public static final boolean checkTimeout(long currentDate, long checkDateTime, long interval) {
        return currentDate > (checkDateTime + interval);
    }


    public static final boolean checkTimeout(Date currentDate, Date checkDateTime, long interval) {
        if (currentDate == null || checkDateTime == null)
            return false;
        return checkTimeout(currentDate.getTime(), checkDateTime.getTime(), interval);
    }

    public static final boolean checkTimeout(long checkDateTime) {
        return (System.currentTimeMillis() > (checkDateTime + Default_Task_Expired_Time));
    }

    public static final boolean checkTimeout(Date checkDateTime) {
        if (checkDateTime == null) return false;
        return checkTimeout(checkDateTime.getTime());
    }

}
