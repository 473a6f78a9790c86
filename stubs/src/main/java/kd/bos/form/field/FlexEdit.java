// Stand-in of the host platform (kd.bos.*): the edit control of a flex (assistant dimensions) field, with the data model of its dimension values.
package kd.bos.form.field;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormDataModel;

public class FlexEdit extends FieldEdit {

    private IDataModel flexModel;

    public IDataModel getFlexModel() {
        if (flexModel == null) {
            flexModel = new FormDataModel(EntityMetadataCache.getDataEntityType(getKey()), null);
        }
        return flexModel;
    }
}
