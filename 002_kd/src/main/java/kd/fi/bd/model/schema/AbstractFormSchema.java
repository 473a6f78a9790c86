/*
 * Describes a form entity by its name and creates the props every schema shares, each bound to
 * that name: id, name, number, seq and enable as plain props, and entry as a parent prop.
 * Subclasses pass their own entity name to this constructor and add further props.
 */
package kd.fi.bd.model.schema;

import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

/**
 * 基于表单实体模型的支持类
 *
 */
public abstract class AbstractFormSchema {
    public final String entity;
    public final Prop id;
    public final Prop name;
    public final Prop number;
    public final ParentProp entry;
    public final Prop seq;
    public final Prop enable;

    public AbstractFormSchema(String entity) {
        this.entity = entity;
        this.id = new Prop(entity, "id");
        this.name = new Prop(entity, "name");
        this.number = new Prop(entity, "number");
        this.entry = new ParentProp(entity, "entry");
        this.seq = new Prop(entity, "seq");
        this.enable = new Prop(entity, "enable");
    }
}
