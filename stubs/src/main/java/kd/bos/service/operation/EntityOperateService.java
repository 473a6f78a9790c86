// Stand-in of the host platform (kd.bos.*): an operation service that does an entity's operation itself; the operation runner calls its hooks around the plug-ins'.
package kd.bos.service.operation;

import java.util.Date;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityOperateService {

    protected MainEntityType billEntityType;
    protected MainEntityType subEntityType;

    private String opName;
    private OperateOption option;
    private OperationResult operationResult;
    private OperationContext operationContext;
    private ExtendedDataEntitySet extendDataEntitySet = new ExtendedDataEntitySet();
    private DynamicObject[] successDataEntities = new DynamicObject[0];
    private final Log operateLog = LogFactory.getLog(EntityOperateService.class);

    void initialize(MainEntityType type, String opName, OperateOption option, OperationResult result,
            OperationContext context) {
        this.billEntityType = type;
        this.subEntityType = type;
        this.opName = opName;
        this.option = option;
        this.operationResult = result;
        this.operationContext = context;
    }

    void setExtendDataEntitySet(ExtendedDataEntitySet set) {
        this.extendDataEntitySet = set;
    }

    void setSuccessDataEntities(DynamicObject[] objs) {
        this.successDataEntities = objs;
    }

    protected void beforeCallOperationTransaction(DynamicObject[] objs) {
    }

    /** The operation itself, inside the transaction. */
    protected void executeOperate(DynamicObject[] objs) {
    }

    protected void afterCallOperationTransaction(DynamicObject[] objs) {
    }

    protected void writeLog(OperationResult opResult) {
        if (!opResult.isCancelWriteLog()) {
            operateLog.info(opName + ": " + opResult);
        }
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public OperationContext getOperationContext() {
        return operationContext;
    }

    public String getOpName() {
        return opName;
    }

    public Log getOperateLog() {
        return operateLog;
    }

    public ExtendedDataEntitySet getExtendDataEntitySet() {
        return extendDataEntitySet;
    }

    public DynamicObject[] getSuccessDataEntities() {
        return successDataEntities;
    }

    protected AppLogInfo buildLogInfo(String message, Long orgId) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setLogTime(new Date());
        info.setBizAppID(billEntityType.getAppId());
        info.setBizObjID(billEntityType.getName());
        info.setOrgID(orgId);
        info.setOpName(opName);
        info.setOpDescription(message);
        return info;
    }
}
