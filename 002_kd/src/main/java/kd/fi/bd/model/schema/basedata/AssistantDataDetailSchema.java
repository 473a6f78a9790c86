/*
 * Binds the shared base data props to bos_assistantdata_detail and adds a prop for that entity's
 * group field.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.Prop;

public class AssistantDataDetailSchema extends BaseDataSchema {
    public final Prop group = new Prop(entity, "group");

    public AssistantDataDetailSchema() {
        super("bos_assistantdata_detail");
    }
}
