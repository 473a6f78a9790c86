package kd.fi.bd.formplugin.utils;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bd.formplugin.info.AccountFieldInfo;
import kd.fi.bd.formplugin.info.FieldInfo;

/**
 * Adds fields to an entry of a form at run time: account (bd_accountview) fields and text fields,
 * once to the entry's row type of the data model and once as grid columns of the view.
 */
public class DynamicModifyViewAndModelUtil {

    private static final String ACCOUNT_ENTITY = "bd_accountview";

    private DynamicModifyViewAndModelUtil() {
    }

    /**
     * Adds to the entry's row type one account property per account field and one text property per
     * text field; keys the row type already has (fields of the form itself) are left as they are.
     */
    public static void rebuildEntityType(MainEntityType mainEntityType, String entryKey,
            List<AccountFieldInfo> accountFields, List<FieldInfo> textFields) {
        DynamicCollectionProperty entryProp = (DynamicCollectionProperty) mainEntityType.getProperty(entryKey);
        DynamicObjectType rowType = entryProp.getDynamicCollectionItemPropertyType();
        for (AccountFieldInfo field : accountFields) {
            if (field.getFieldKey() == null || rowType.getProperties().containsKey(field.getFieldKey())) {
                continue;
            }
            BasedataProp prop = new BasedataProp();
            prop.setName(field.getFieldKey());
            prop.setDisplayName(field.getFieldName());
            prop.setBaseEntityId(ACCOUNT_ENTITY);
            prop.setComplexType(EntityMetadataCache.getDataEntityType(ACCOUNT_ENTITY));
            rowType.addProperty(prop);
        }
        for (FieldInfo field : textFields) {
            if (field.getFieldKey() == null || rowType.getProperties().containsKey(field.getFieldKey())) {
                continue;
            }
            DynamicSimpleProperty prop = new DynamicSimpleProperty(field.getFieldKey(), String.class, null);
            prop.setDisplayName(field.getFieldName());
            rowType.addProperty(prop);
        }
    }

    /**
     * Grid metadata of the entry with one account column per field, in the order given.
     */
    public static EntryAp createDynamicEntryAp4Act(String entryKey, List<AccountFieldInfo> accountFields) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        for (AccountFieldInfo fieldInfo : accountFields) {
            BasedataField field = new BasedataField();
            field.setKey(fieldInfo.getFieldKey());
            field.setBaseEntityId(ACCOUNT_ENTITY);
            entryAp.getItems().add(createFieldAp(fieldInfo, field));
        }
        return entryAp;
    }

    /**
     * Grid metadata of the entry with one text column per field, in the order given.
     */
    public static EntryAp createDynamicEntryAp4Text(String entryKey, List<FieldInfo> textFields) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        for (FieldInfo fieldInfo : textFields) {
            TextField field = new TextField();
            field.setKey(fieldInfo.getFieldKey());
            entryAp.getItems().add(createFieldAp(fieldInfo, field));
        }
        return entryAp;
    }

    private static EntryFieldAp createFieldAp(FieldInfo fieldInfo, Field field) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setKey(fieldInfo.getFieldKey());
        fieldAp.setName(fieldInfo.getFieldName());
        fieldAp.setField(field);
        return fieldAp;
    }
}
