// Stand-in of the host platform (kd.bos.*): one place that references a base-data type (referring entity, table and column).
package kd.bos.basedataref;

import kd.bos.entity.BasedataEntityType;

public class BaseDataRefenceKey {

    private final BasedataEntityType baseEntityType;
    private final String refFlexProperty;
    private String refEntityKey;
    private String refTable;
    private String refCol;

    private BaseDataRefenceKey(BasedataEntityType baseEntityType, String refFlexProperty) {
        this.baseEntityType = baseEntityType;
        this.refFlexProperty = refFlexProperty;
    }

    /** refFlexProperty names the flex property the reference goes through, or is null for a direct reference. */
    public static BaseDataRefenceKey create(BasedataEntityType baseEntityType, String refFlexProperty) {
        return new BaseDataRefenceKey(baseEntityType, refFlexProperty);
    }

    public boolean isRefFlexProperty() {
        return refFlexProperty != null;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public void setRefEntityKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }

    public void setRefTable(String refTable) {
        this.refTable = refTable;
    }

    public String getRefCol() {
        return refCol;
    }

    public void setRefCol(String refCol) {
        this.refCol = refCol;
    }
}
