// Stand-in of the host platform (kd.bos.*): the view of an open form or bill.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;

public class FormView extends BaseView {

    public FormView(FormShowParameter formShowParameter, String formId, String entityId) {
        super(formShowParameter, formId, entityId);
    }
}
