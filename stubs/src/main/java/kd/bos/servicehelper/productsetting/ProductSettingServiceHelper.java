// Stand-in of the host platform (kd.bos.*): product edition settings; the stand-in turns no feature off, so no feature is on the black list.
package kd.bos.servicehelper.productsetting;

public class ProductSettingServiceHelper {

    public static boolean hasBlackFeature(String appId, String featureId) {
        return false;
    }
}
