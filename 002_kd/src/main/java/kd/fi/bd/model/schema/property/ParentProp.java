package kd.fi.bd.model.schema.property;

/**
 * A prop that other props can sit under, such as an entry or a base data field.
 */
public class ParentProp extends Prop {

    /**
     * Marks a prop that has no parent. Its own parent is null.
     */
    public static final ParentProp undefined = new ParentProp("", "");

    public ParentProp(String entity, String key) {
        super(entity, key);
    }

    public ParentProp(ParentProp parentProp, String key) {
        super(parentProp, key);
    }
}
