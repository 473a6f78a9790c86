// Stand-in of the host platform (kd.bos.*): hands out the updater and query of a full-text index.
package kd.bos.fulltext;

public class FullTextFactory {

    public static FullTextUpdater getFullTextUpdater(String indexName) {
        return new FullTextUpdater(indexName);
    }

    public static FullTextQuery getFullTextQuery(String indexName) {
        return new FullTextQuery(indexName);
    }
}
