// Stand-in of the host platform (kd.bos.*): the data model of a bill.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
