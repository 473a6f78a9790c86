/*
 * Turns a close operation into a failure when the close session's cached check list holds a failed
 * item. executeOperate takes the session key from the operation option and reads the serialized
 * bd_closecheckitem from the general ledger's app cache. It deserializes it and collects the names
 * of the entries whose checkstate is "0". It then logs those names and marks the result
 * unsuccessful.
 */
package kd.bos.ext.fi.operation;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 结账检查项检查：结账前执行的检查项结果（bd_closecheckitem）缓存在总账应用缓存中，
 * 任一检查项未通过（checkstate为0）时结账失败。
 */
public class ClosePeriodCheckService {

    private static final Log logger = LogFactory.getLog(ClosePeriodCheckService.class);

    private static final String FAILED = "0";

    private static IAppCache cache = AppCache.get("gl");

    private ClosePeriodCheckService() {
    }

    protected static void executeOperate(final DynamicObject[] objs, final OperateOption options, final OperationResult operationResult) {
        String closeCacheKey = options.getVariableValue("closeCacheKey", "");
        // Without a close session there are no check items to look at.
        if (StringUtils.isEmpty(closeCacheKey)) {
            return;
        }
        // For closeCacheKey "s1" the cache key is "periodClose_s1"; when nothing is cached under
        // it, there is nothing to fail.
        String s = cache.get("periodClose_" + closeCacheKey, String.class);
        if (StringUtils.isEmpty(s)) {
            return;
        }
        DynamicObject sd = (DynamicObject) DataEntitySerializer.deSerializerFromString(s, EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
        List<String> failedItems = sd.getDynamicObjectCollection("entryentity").stream()
                .filter(x -> FAILED.equals(x.getString("checkstate")))
                .map(x -> x.getString("checkitem"))
                .collect(Collectors.toList());
        if (!failedItems.isEmpty()) {
            logger.info("close_check_items_failed:" + String.join(",", failedItems));
            // Only clears the success flag; a list with no failed entry leaves the result as it
            // was.
            operationResult.setSuccess(false);
        }
    }
}
