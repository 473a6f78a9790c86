// Stand-in of the host platform (kd.bos.*): a data entity handed to validators, with its position in the batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** The bill number, for base data the number. */
    public String getBillNo() {
        Object type = dataEntity.getDataEntityType();
        String prop = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : "billno";
        return dataEntity.getString(prop);
    }
}
