// Stand-in of the host platform (kd.bos.*): the field of a filter row: its name (a path like org.number), the entity it refers to, its source key and property.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {

    private final String fieldName;
    private final String refEntityId;
    private final String srcFieldKey;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fieldName, String refEntityId, String srcFieldKey, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
        this.srcFieldKey = srcFieldKey;
        this.fieldProp = fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
