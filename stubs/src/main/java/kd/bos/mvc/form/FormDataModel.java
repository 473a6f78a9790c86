// Stand-in of the host platform (kd.bos.*): the data model of a form or bill, tied to the page of its view.
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public class FormDataModel extends AbstractFormDataModel implements IBillModel {

    private final String pageId;

    public FormDataModel(MainEntityType type, String pageId) {
        super(type);
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }
}
