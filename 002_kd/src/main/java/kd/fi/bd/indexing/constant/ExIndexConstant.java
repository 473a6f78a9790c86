/*
 * Central settings for external indexing: ES batch and page sizes, thread counts read from system
 * properties, cached database routes, and helpers that read or register ElasticSearch connection
 * and enable properties. The database routes are resolved once at class load. An ES index counts
 * as enabled only when the global switch and its per-entity property are both on.
 */
package kd.fi.bd.indexing.constant;

import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;

public class ExIndexConstant {
    // ES Upload Batch Size
    public static final int ES_UploadBatchSize = 5000;
    public static final int ES_Upload_Thread_Cnt = OptimizeControlPanel.getSysPropertyInteger("fi.cdc.thread.esindex", 2);
    public static final int ES_Query_Thread_Cnt = OptimizeControlPanel.getSysPropertyInteger("fi.ex-indexing.querythread.es", 1);
    public static final int MAX_USE_ES_INDEX_SIZE = 5000;
    /**
     * Copied once from CDCConstant.availableProcessors at class initialization; later changes to
     * that mutable field do not reach this constant.
     */
    public static final int RDSMS_Taks_ParalleCnt = CDCConstant.availableProcessors;

    //ES Query Batch Size
    public static final int ES_QueryValidateBatchSize = 500;
    public static final int ES_Query_Page_Size = 50;
    public static final int ES_Query_Max_Cnt = 2000;

    /**
     * ElasticSearch 连接字符串的定义前缀
     */
    private static final String ES_Server_Connect_Str_Prefix = "fi.ex-indexing.es.connect_str.";
    public static final String ES_Server_Module_FI = "fi";
    /**
     * ElasticSearch 是否启用 的系统定义前缀，格式为：前缀 + ES索引实体名称 = Y / N
     */
    private static final String ES_Index_Enable_Prefix = "fi.ex-indexing.enable.es.";

    public static final int MAX_SQL_LENGTH = 30000;


    public static final ThreadPool Ex_Index_Task_Pool = ThreadPools.newCachedThreadPool("FI/Ex_Index_Task_Pool", 1, 4);

    public static final String ES_Region_FI_FullText = "bd_regtextinfo";

    public static final String EN_RegTextInfo = "bd_regtextinfo";
    public static final String EN_RegTextOwnership = "bd_regtextownership";
    public static final String PK_ID = "id";

    private static final DBRoute _cache_RegTextInfo_DBRoute;
    public static final DBRoute _cache_FI_DBRoute;

    public static DBRoute getRegTextDBRoute(){
        return _cache_RegTextInfo_DBRoute;
    }

    public static DBRoute getFI_DBRoute(){
        return _cache_FI_DBRoute;
    }

    static {
        // Both routes come from entity metadata when the class loads; if either lookup throws,
        // class initialization fails and every later use of this class fails too.
        _cache_RegTextInfo_DBRoute = DBRoute.of(EntityMetadataCache.getDataEntityType(EN_RegTextInfo).getDBRouteKey());
        _cache_FI_DBRoute=DBRoute.of(EntityMetadataCache.getDataEntityType("gl_voucher").getDBRouteKey());
    }

    public static boolean isESIndexEnabled(String esIndexEntityName) {
        // Needs both the global ES switch and the property "fi.ex-indexing.enable.es." plus the
        // entity name, which defaults to "N" when unset and is set to "Y" by
        // registerESIndexOnSystemProperty.
        return OptimizeControlPanel.isESIndexEnabled() && IDataValueUtil.getBoolean(OptimizeControlPanel.getSysPropertyString(ES_Index_Enable_Prefix + esIndexEntityName, "N"));
    }

    public static String getESRegionServerConnectionStrTemplate(String moduleName) {
        // Reads the JVM system property "fi.ex-indexing.es.connect_str." plus the module name;
        // null when it is not set.
        return System.getProperty(ES_Server_Connect_Str_Prefix + moduleName);
    }

    public static boolean isESIndexRegisteredOnSystemProperty(String esIndexEntityName) {
        return OptimizeControlPanel.getSysPropertyString("elasticsearch.server." + esIndexEntityName) != null;
    }

    public static void registerESIndexOnSystemProperty(String moduleName, String esIndexEntityName) {
        String connectionString = ExIndexConstant.getESRegionServerConnectionStrTemplate(moduleName);
        if (StringUtils.isEmpty(connectionString)) {
            throw new IllegalArgumentException("Cannot found Connection String for " + moduleName);
        }

        String esIndexFullName = "elasticsearch.server." + esIndexEntityName;
        // The template is a format string filled with the full property key; e.g. entity
        // bd_regtextinfo gives the key "elasticsearch.server.bd_regtextinfo", which replaces a %s
        // in the template, after which the index is also marked enabled with "Y".
        OptimizeControlPanel.registerSystemPropertyDirect(esIndexFullName, String.format(connectionString, esIndexFullName));
        OptimizeControlPanel.registerSystemPropertyDirect(ES_Index_Enable_Prefix + esIndexEntityName, "Y");
    }

}
