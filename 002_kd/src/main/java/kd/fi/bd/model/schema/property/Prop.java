/*
 * Models a named field path for queries: a key, optionally placed under a parent property and a
 * namespace, rendered as dotted names. toFullName builds the parent-qualified path used for select
 * lists and QFilter field names, and toTypeName also prefixes the namespace. Parents are resolved
 * through ParentProp.toFullName, so names nest recursively, and ParentProp.undefined marks a
 * property with no parent.
 */
package kd.fi.bd.model.schema.property;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

public class Prop {
    /**
     * Not final because overrideKey can replace it; it takes part in equals and hashCode, so
     * changing it changes the identity of a Prop already held in a hash-based collection.
     */
    private String key;
    private final ParentProp parentProp;
    private final String nameSpace;

    /**
     * construct a <code>Prop</code>
     * @param parentProp parent
     * @param key key
     */
    public Prop(ParentProp parentProp, String key) {
        Objects.requireNonNull(key, "key cannot be null");
        // The namespace is copied from the parent so that child properties share it; a null parent
        // leaves both namespace and parentProp null rather than using the undefined marker.
        if (parentProp != null) {
            this.nameSpace = parentProp.getNameSpace();
            this.parentProp = parentProp;
        } else {
            this.nameSpace = null;
            this.parentProp = null;
        }
        this.key = key;
    }

    /**
     * construct a <code>Prop</code>
     * @param nameSpace name space
     * @param key key
     */
    public Prop(String nameSpace, String key) {
        Objects.requireNonNull(key, "key cannot be null");
        Objects.requireNonNull(nameSpace, "nameSpace cannot be null");

        this.nameSpace = nameSpace;
        this.key = key;
        this.parentProp = ParentProp.undefined;
    }

    @Override
    public String toString() {
        return key;
    }

    public String toFullName() {
        // Example: a parent whose full name is "booktype" and key "accounttype" give
        // "booktype.accounttype"; with the undefined parent the result is the key alone.
        return parentProp != ParentProp.undefined
                ? String.join(".", parentProp.toFullName(), this.toString()) : this.toString();
    }

    /**
     * full type name: name space, parent full name and key joined by '.'
     *
     * @return type name
     */
    public String toTypeName() {
        // Empty parts are skipped so no leading or doubled dots appear; e.g. namespace
        // "gl_voucher", undefined parent and key "bookeddate" give "gl_voucher.bookeddate".
        List<String> toJoin = new LinkedList<>();
        if (!StringUtils.isEmpty(nameSpace)) {
            toJoin.add(nameSpace);
        }

        if (parentProp != ParentProp.undefined) {
            toJoin.add(parentProp.toFullName());
        }
        if (!StringUtils.isEmpty(key)) {
            toJoin.add(key);
        }
        return String.join(".", toJoin);
    }

    /**
     * convert to select field, split by ', '
     *
     * @param props array
     */
    public static String toSelectFieldStr(Prop... props) {
        // With no arguments the select list falls back to the id column; otherwise full names are
        // joined with ", ".
        if (props.length == 0) {
            return "id";
        }
        return Arrays.stream(props).map(Prop::toFullName).collect(Collectors.joining(", "));
    }

    /**
     * generate a filter with fieldName from current prop
     *
     * @param cp compare parameter
     * @param value value
     * @return QFilter
     */
    public QFilter toFilter(String cp, Object value) {
        return new QFilter(this.toFullName(), cp, value);
    }

    public QFilter toFilter(Object value) {
        return this.toFilter("=", value);
    }

    protected String getNameSpace() {
        return nameSpace;
    }

    public void overrideKey(String key) {
        Objects.requireNonNull(key, "key cannot be null");
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Prop prop = (Prop) o;
        return key.equals(prop.key) && parentProp.equals(prop.parentProp) && nameSpace.equals(prop.nameSpace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, parentProp, nameSpace);
    }
}
