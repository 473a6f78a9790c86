// Stand-in of the host platform (kd.bos.*): looks up flex properties: the assistant dimension types (bd_asstacttype) by their flex field.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexEntityMetaUtils {

    public static FlexProperty getFlexProperty(String flexField) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_asstacttype", "id,flexfield,orgfunc",
                new QFilter[] {new QFilter("flexfield", "=", flexField)});
        return row == null ? null : new FlexProperty(row.getLong("id"), flexField, row.getString("orgfunc"));
    }
}
