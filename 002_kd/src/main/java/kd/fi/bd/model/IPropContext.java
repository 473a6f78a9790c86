package kd.fi.bd.model;

import kd.fi.bd.model.schema.property.Prop;

/**
 * A small registry of values keyed by a prop (its full type name) or by a plain name.
 */
public interface IPropContext {

    IPropContext registerContext(Prop prop, Object value);

    IPropContext registerContext(String prop, Object value);

    Object query(Prop prop);

    Object query(String prop);
}
