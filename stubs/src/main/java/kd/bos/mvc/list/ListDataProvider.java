// Stand-in of the host platform (kd.bos.*): queries the rows of a list: its entity, fields and filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityId;
    private List<ListField> listFields = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Rows start..start+limit-1 of the list (all from start for a limit below 1). */
    public DynamicObjectCollection getData(int start, int limit) {
        String fields = listFields.stream().map(ListField::getFieldName).distinct().collect(Collectors.joining(","));
        DynamicObjectCollection all = QueryServiceHelper.query(entityId, fields, qFilters.toArray(new QFilter[0]), null);
        if (start <= 0 && (limit < 1 || limit >= all.size())) {
            return all;
        }
        int end = limit < 1 ? all.size() : Math.min(all.size(), start + limit);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(0, start); i < end; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
