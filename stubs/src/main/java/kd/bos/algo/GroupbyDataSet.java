// Stand-in of the host platform (kd.bos.*): a grouping of a data set, with aggregates, finished into a data set.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet count(String alias);

    DataSet finish();
}
