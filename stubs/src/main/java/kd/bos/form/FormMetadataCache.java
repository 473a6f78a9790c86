// Stand-in of the host platform (kd.bos.*): the configuration of forms, from the registration (a form edits the entity it names, by default the entity of its own id).
package kd.bos.form;

import kd.bos.mvc.Registration;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(Registration.formEntity(formId));
    }
}
