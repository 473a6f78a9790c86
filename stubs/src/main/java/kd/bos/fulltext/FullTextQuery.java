// Stand-in of the host platform (kd.bos.*): searches one index of the in-memory full-text index.
package kd.bos.fulltext;

import java.util.List;

public class FullTextQuery {

    private final String indexName;

    FullTextQuery(String indexName) {
        this.indexName = indexName;
    }

    /**
     * The entity's documents that pass the filter, with the selected fields (comma-separated),
     * ordered by the sorts ("prop [asc|desc]"), page pageIndex (1-based) of pageSize rows.
     */
    public List<FTRowData> search(String entityName, String selectFields, FTFilter filter, String[] sorts,
            int pageIndex, int pageSize) {
        return MemoryFullTextIndex.search(entityName, selectFields, filter, sorts, pageIndex, pageSize);
    }

    @Override
    public String toString() {
        return "FullTextQuery{" + indexName + "}";
    }
}
