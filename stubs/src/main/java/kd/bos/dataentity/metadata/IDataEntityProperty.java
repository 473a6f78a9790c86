// Stand-in of the host platform (kd.bos.*): a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Object getDefaultValue();

    IDataEntityType getParent();
}
