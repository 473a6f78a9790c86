package kd.fi.bd.formplugin.bdctrl.assign;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

/**
 * Writes one entry of the business operation log (who did which operation on which form, for
 * which org, and what happened) for the assign and unassign pages.
 */
public class OpLogHelper {

    public void addOperateLog(IFormView view, String opName, String description, long orgId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizObjID(view.getEntityId());
        logInfo.setOrgID(orgId);
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setLogTime(new Date());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(description);
        List<AppLogInfo> logInfos = new ArrayList<>(1);
        logInfos.add(logInfo);
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        logService.addBatchLog(logInfos);
    }
}
