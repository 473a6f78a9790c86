// Stand-in of the host platform (kd.bos.*): low-level access to the full-text store; here it asks the in-memory index which indexes exist.
package kd.bos.fulltext.storage.highlevel;

import kd.bos.fulltext.MemoryFullTextIndex;
import kd.bos.fulltext.common.util.CommonUtil;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public class HighLevelAccess {

    public static RestHighLevelClient createRestHighLevelClient(String indexName) {
        // The in-memory index answers every request; the client only points at this machine.
        return new RestHighLevelClient(RestClient.builder(HttpHost.create(System.getProperty("fulltext.es.url", "http://localhost:9200"))));
    }

    /** Whether an index of that full name ("<prefix>_data") holds properties or documents. */
    public static boolean isIndexExist(RestHighLevelClient client, String indexFullName) {
        for (String entity : MemoryFullTextIndex.entities()) {
            if ((CommonUtil.getIndexNamePrefix(entity) + "_data").equals(indexFullName)) {
                return true;
            }
        }
        return false;
    }
}
