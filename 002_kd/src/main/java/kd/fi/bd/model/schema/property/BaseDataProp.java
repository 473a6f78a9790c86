package kd.fi.bd.model.schema.property;

/**
 * A base data field: a prop that refers to an entity described by a schema. Props of that schema
 * can be addressed through it, e.g. "booktype.accounttype".
 *
 * @param <S> schema of the referred entity
 */
public class BaseDataProp<S> extends ParentProp {

    private final S schema;

    public BaseDataProp(S schema, String entity, String key) {
        super(entity, key);
        this.schema = schema;
    }

    public BaseDataProp(S schema, ParentProp parentProp, String key) {
        super(parentProp, key);
        this.schema = schema;
    }

    public S getSchema() {
        return schema;
    }

    /**
     * The given prop of the referred entity, addressed through this field.
     */
    public Prop toInnerProp(Prop innerProp) {
        return new Prop(this, innerProp.toString());
    }

    /**
     * The field's id as a select field, e.g. "book.curperiod.id".
     */
    public String toFullNameWithID() {
        return toFullName() + ".id";
    }

    /**
     * The key under which a loaded object holds the field's id, e.g. "curperiod_id".
     */
    public String toStringWithID() {
        return toString() + "_id";
    }
}
