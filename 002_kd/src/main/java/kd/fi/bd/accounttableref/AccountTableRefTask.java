/*
 * Runs one account-table versioning operation for one org as a background task. It reads the org,
 * the relation master ID, the date and the operation key from the task parameters and hands them,
 * with the task ID, to AccountTableRefOpService. The returned report ID is fed back to the
 * progress page under the key "report".
 */
package kd.fi.bd.accounttableref;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 科目表版本化操作后台任务：由进度界面派发，按组织执行操作并返回操作报告主键（report）
 */
public class AccountTableRefTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The value is parsed through toString, so the org and ID may arrive as numbers or as
        // numeric strings.
        long orgId = Long.parseLong(params.get("org").toString());
        long accountTableRefMasterId = Long.parseLong(params.get("accountTableRefId").toString());
        Date date = (Date) params.get("date");
        String opKey = (String) params.get("op_key");
        Object reportId = AccountTableRefOpService.excute(opKey, orgId, accountTableRefMasterId, date, getTaskId());
        feedbackCustomdata(Collections.singletonMap("report", reportId));
    }
}
