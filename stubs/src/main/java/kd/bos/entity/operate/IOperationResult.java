// Stand-in of the host platform (kd.bos.*): the outcome of an operation as a form sees it.
package kd.bos.entity.operate;

public interface IOperationResult {

    boolean isSuccess();
}
