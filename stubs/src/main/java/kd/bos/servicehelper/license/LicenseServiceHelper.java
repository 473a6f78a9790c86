// Stand-in of the host platform (kd.bos.*): licence checks; the stand-in holds no licence, so every check answers "no licence".
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkGroup(String groupId) {
        return new LicenseCheckResult(Boolean.FALSE,
                String.format(ResManager.loadKDString("没有%s的许可。", "LicenseServiceHelper_0", "bos-license"), groupId));
    }
}
