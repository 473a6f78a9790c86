// Stand-in of the host platform (kd.bos.*): what a custom compare parser gets: the main entity, the field being parsed, its row and all rows of the filter.
package kd.bos.entity.filter;

import java.util.List;
import kd.bos.entity.MainEntityType;

public class FilterContantParserArgs {

    private final MainEntityType mainEntityType;
    private final String fieldName;
    private final FilterRow filterRow;
    private final List<FilterRow> filterRows;

    public FilterContantParserArgs(MainEntityType mainEntityType, String fieldName, FilterRow filterRow, List<FilterRow> filterRows) {
        this.mainEntityType = mainEntityType;
        this.fieldName = fieldName;
        this.filterRow = filterRow;
        this.filterRows = filterRows;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FilterRow getFilterRow() {
        return filterRow;
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }
}
