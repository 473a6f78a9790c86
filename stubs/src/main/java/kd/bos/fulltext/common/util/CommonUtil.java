// Stand-in of the host platform (kd.bos.*): naming of full-text indexes.
package kd.bos.fulltext.common.util;

import java.util.Locale;

import kd.bos.context.RequestContext;

public class CommonUtil {

    /** The tenant's name prefix of an entity's index: "<tenant>_<entity>" in lower case. */
    public static String getIndexNamePrefix(String entityName) {
        return (RequestContext.getOrCreate().getTenantId() + "_" + entityName).toLowerCase(Locale.ROOT);
    }
}
