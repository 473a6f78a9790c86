/*
 * Before the "new" operation on the accounting system list, checks whether any bd_accountingsys
 * record exists. If one does and the PRO_MAS license group check fails, the license message is
 * shown and the operation is cancelled, so the first system can be created without a license
 * check.
 */
package kd.fi.bd.formplugin.accountingsys;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 核算体系列表：已有核算体系时新增前校验许可
 */
public class AccountingSysList extends AbstractListPlugin {

    private static final String PRO_MAS = "PRO_MAS";
    private static final Log log = LogFactory.getLog(AccountingSysList.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        if ("new".equals(keyName)) {
            // All ids are loaded only to find out whether any record exists.
            DynamicObjectCollection doc = QueryServiceHelper.query("bd_accountingsys", "id", null);
            if (doc != null && doc.size() > 0) {
                log.error("开始验证许可");
                LicenseCheckResult result = LicenseServiceHelper.checkGroup(PRO_MAS);
                log.error("开始验证许可结果" + result.getHasLicense());
                // Without a license the operation is cancelled here.
                if (!result.getHasLicense()) {
                    String msg = result.getMsg();
                    this.getView().showMessage(msg);
                    args.setCancel(true);
                }
            }
        }
    }
}
