package kd.fi.bd.util.pipe.datablock;

import kd.fi.bd.indexing.constant.CDCStageEnum;

/**
 * One block of data passed through an asynchronous pipe. The consumer reports the end of its work
 * through onStageCompleted.
 *
 * @param <E> type of the carried data
 */
public interface IAsyncStreamDataBlock<E> {

    E getData();

    /**
     * The group the block belongs to; may be null.
     */
    Object getGroupId();

    /**
     * Records the stage the block reached and whether it got there without error.
     */
    void onStageCompleted(CDCStageEnum stage, boolean success);

    boolean isEmpty();
}
