// Stand-in of the host platform (kd.bos.*): whether a form shows new data, edits or only views stored data.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
