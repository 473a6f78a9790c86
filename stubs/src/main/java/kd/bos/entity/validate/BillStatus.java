// Stand-in of the host platform (kd.bos.*): the status of a bill (A saved, C audited).
package kd.bos.entity.validate;

public enum BillStatus {
    A, C
}
