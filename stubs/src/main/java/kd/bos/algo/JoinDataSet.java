// Stand-in of the host platform (kd.bos.*): a join of two data sets being built (on, select, finish).
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fields);

    DataSet finish();
}
