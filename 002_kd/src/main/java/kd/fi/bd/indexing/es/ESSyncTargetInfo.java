/*
 * Holds the settings for one sync target index: its name, index meta, FullTextUpdater,
 * forced-delete flag, optional completion notifier and a block counter. The updater is fetched
 * from ElasticSearchHelper by index name and is given the meta's query properties. reloadESUpdater
 * repeats both steps whenever a fresh updater is needed. ESIndexRecordSyncHelper creates and
 * shares these objects: it reads the updater and the flag on consumer threads and replaces the
 * meta, notifier and flag when an index is registered again.
 */
package kd.fi.bd.indexing.es;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;

/**
 * ES同步对象:
 * <pre>
 *      要同步到ES的目标,持有ES的Updater对象
 * </pre>
 */
public class ESSyncTargetInfo
{
    /**
     * ES 更新器
     */
    private FullTextUpdater esUpdater;

    private String esTargetIndex;
    private boolean forceDeleteBeforeUpload;
    private FullTextSearchIndexMeta esIndexMeta;
    /**
     * May be null, because the three-argument registerESTarget passes none.
     */
    private BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<BatchValue[]>, Boolean>
            completedNotifier;
    /**
     * Incremented once for each queued block to number that block. It starts at 0, so the first
     * block gets 1.
     */
    private AtomicLong esSyncStatistic;

    public ESSyncTargetInfo(String esTargetIndex, boolean forceDeleteBeforeUpload,
                            FullTextSearchIndexMeta esIndexMeta,
                            BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<BatchValue[]>, Boolean>
                                    completedNotifier) {
        this.esTargetIndex = esTargetIndex;
        if(this.esTargetIndex == null){
            throw new IllegalArgumentException("ES Target Object cannot be null!");
        }
        this.esIndexMeta = esIndexMeta;
        if(this.esIndexMeta == null){
            throw new IllegalArgumentException("ES Index Meta cannot be null!");
        }
        // Called only after esIndexMeta is set, because it reads the meta's query properties. A
        // null updater from the helper aborts construction.
        reloadESUpdater();
        this.forceDeleteBeforeUpload = forceDeleteBeforeUpload;
        this.completedNotifier = completedNotifier;
        esSyncStatistic = new AtomicLong(0);
    }

    /**
     * 重新加载 FullTextUpdater对象
     */
    public void reloadESUpdater() {
        // Every call fetches a new updater and registers the meta's query properties on the query
        // target again. Changes made through setEsIndexMeta therefore reach the updater only after
        // this runs.
        if((esUpdater = ElasticSearchHelper.instance.getFullTextUpdater(esTargetIndex)) == null){
            throw new IllegalArgumentException("ES Updater Object cannot be null! : " + esTargetIndex);
        }
        MatchProperty[] queryProps = esIndexMeta.getQueryProps(false);
        esUpdater.addProperty(esIndexMeta.getQueryTarget(), queryProps); // 这里总是重新加载Index的Properties
    }

    @Override
    public String toString() {
        return "ESSyncTargetInfo{" +
                "esUpdater=" + esUpdater +
                ", esTargetObject='" + esTargetIndex + '\'' +
                ", forceDeleteBeforeUpload=" + forceDeleteBeforeUpload +
                ", esIndexMeta=" + esIndexMeta +
                ", completedNotifier=" + completedNotifier +
                ", esSyncStatistic=" + esSyncStatistic +
                '}';
    }

    public FullTextUpdater getEsUpdater() {
        return esUpdater;
    }

    public void setEsUpdater(FullTextUpdater esUpdater) {
        this.esUpdater = esUpdater;
    }

    public String getEsTargetIndex() {
        return esTargetIndex;
    }

    /**
     * 等同于getEsIndexMeta().getQueryTarget();
     */
    public String getEntityName() {
        // Inserts and deletes use the meta's query target as the entity name. This is a separate
        // value from esTargetIndex, which is used to fetch the updater and to clear the whole
        // index.
        return esIndexMeta.getQueryTarget();
    }

    public void setEsTargetIndex(String esTargetIndex) {
        // Changing the name does not rebind the updater, which stays tied to the old index until
        // reloadESUpdater runs.
        this.esTargetIndex = esTargetIndex;
    }

    public boolean isForceDeleteBeforeUpload() {
        return forceDeleteBeforeUpload;
    }

    public void setForceDeleteBeforeUpload(boolean forceDeleteBeforeUpload) {
        this.forceDeleteBeforeUpload = forceDeleteBeforeUpload;
    }

    public FullTextSearchIndexMeta getEsIndexMeta() {
        return esIndexMeta;
    }

    public void setEsIndexMeta(FullTextSearchIndexMeta esIndexMeta) {
        this.esIndexMeta = esIndexMeta;
    }

    public BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<BatchValue[]>, Boolean> getCompletedNotifier() {
        return completedNotifier;
    }

    public void setCompletedNotifier(BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<BatchValue[]>, Boolean> completedNotifier) {
        this.completedNotifier = completedNotifier;
    }

    public AtomicLong getEsSyncStatistic() {
        return esSyncStatistic;
    }

    public void setEsSyncStatistic(AtomicLong esSyncStatistic) {
        // Replacing the counter changes the numbering of later blocks. Blocks already queued keep
        // their numbers.
        this.esSyncStatistic = esSyncStatistic;
    }
}
