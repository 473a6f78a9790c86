// Stand-in of the host platform (kd.bos.*): low-level access to the full-text store; here it asks the in-memory index which indexes exist.
package kd.bos.fulltext.storage.highlevel;

import kd.bos.fulltext.MemoryFullTextIndex;
import kd.bos.fulltext.common.util.CommonUtil;

public class HighLevelAccess {

    /** A client of the store; the in-memory index needs no connection, so it only names the index it was made for. */
    public static class RestHighLevelClient {
        private final String indexName;

        RestHighLevelClient(String indexName) {
            this.indexName = indexName;
        }

        @Override
        public String toString() {
            return "RestHighLevelClient{" + indexName + "}";
        }
    }

    public static RestHighLevelClient createRestHighLevelClient(String indexName) {
        return new RestHighLevelClient(indexName);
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
