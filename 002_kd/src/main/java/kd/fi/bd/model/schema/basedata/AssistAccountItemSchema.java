/*
 * Schema of bos_flex_property, the assist accounting item referenced by AccountSchema, adding its
 * flex field, value type, value source and assistant data group props to the base data with
 * control strategy props.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.property.Prop;

public class AssistAccountItemSchema extends BaseDataWithCtrlStrategySchema {

    public final Prop flexField = new Prop(entity, "flexfield");
    public final Prop valueType = new Prop(entity, "valuetype");
    public final Prop valueSource = new Prop(entity, "valuesource");
    public final Prop assistDataGroup = new Prop(entity, "assistanttype");

    public AssistAccountItemSchema() {
        super("bos_flex_property");
    }
}
