// Stand-in of the host platform (kd.bos.*): writes documents of one index into the in-memory full-text index.
package kd.bos.fulltext;

public class FullTextUpdater {

    private final String indexName;

    FullTextUpdater(String indexName) {
        this.indexName = indexName;
    }

    /** Registers the fields the entity's documents are searched by. */
    public void addProperty(String entityName, MatchProperty[] properties) {
        MemoryFullTextIndex.addProperty(entityName, properties);
    }

    /** Adds or replaces documents by primary key. */
    public void insert(String entityName, BatchValue[] values) {
        MemoryFullTextIndex.insert(entityName, values);
    }

    public void delete(String entityName, Object[] pks) {
        MemoryFullTextIndex.delete(entityName, pks);
    }

    /** Removes every document of the named entity. */
    public void deleteAll(String entityName) {
        MemoryFullTextIndex.deleteAll(entityName);
    }

    @Override
    public String toString() {
        return "FullTextUpdater{" + indexName + "}";
    }
}
