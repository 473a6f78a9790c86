// Stand-in of the host platform (kd.bos.*): opens forms, bills and lists by their id as the host does: the registered plug-ins and controls, the opening events; also runs imports.
package kd.bos.mvc;

import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * How a test opens a form: {@code FormView v = FormRunner.open("bd_accounttable")} (new data),
 * {@code FormRunner.open("bd_accounttable", pk)} (stored data), {@code ListView l = FormRunner.open("bd_accountview_list")}
 * (a list registered with kind list/treelist), or {@code FormRunner.open(showParameter)}. The registration
 * ({@link Registration}) gives the form's kind, entity, plug-ins (created in order, handed the view) and controls.
 */
public final class FormRunner {

    /** The id of the host's main page. */
    public static final String MAIN_PAGE = "bos_mainpage";

    private FormRunner() {
    }

    /** Opens a form (new data), bill (new data) or list by its registered id. */
    public static <T extends BaseView> T open(String formId) {
        return open(parameterFor(formId, null));
    }

    /** Opens a bill or form on the stored data with this id (status EDIT). */
    public static <T extends BaseView> T open(String formId, Object pkId) {
        return open(parameterFor(formId, pkId));
    }

    private static FormShowParameter parameterFor(String formId, Object pkId) {
        String kind = Registration.formKind(formId);
        if ("list".equals(kind) || "treelist".equals(kind)) {
            ListShowParameter p = new ListShowParameter();
            p.setFormId(formId);
            p.setBillFormId(Registration.formEntity(formId));
            return p;
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        if (pkId != null) {
            p.setPkId(pkId);
            p.setStatus(OperationStatus.EDIT);
        }
        return p;
    }

    /** Opens a form from the host's main page (a plain form, the parent of the forms a test opens). */
    public static <T extends BaseView> T open(FormShowParameter parameter) {
        FormShowParameter mainParameter = new FormShowParameter();
        mainParameter.setFormId(MAIN_PAGE);
        BaseView main = new FormView(mainParameter, MAIN_PAGE, MAIN_PAGE);
        SessionManager.getCurrent().put(main.getPageId(), main);
        parameter.setParentPageId(main.getPageId());
        return show(main, parameter);
    }

    /** Shows a form from another (IFormView.showForm): its view, opened, with the parent set. */
    @SuppressWarnings("unchecked")
    public static <T extends BaseView> T show(IFormView parent, FormShowParameter parameter) {
        String id = parameter.getFormId();
        BaseView view;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            if (!Registration.isFormRegistered(id) && list.getBillFormId() != null) {
                String registered = Registration.findListForm(list.getBillFormId());
                id = registered != null ? registered : id;
            }
            String billFormId = list.getBillFormId() != null ? list.getBillFormId() : Registration.formEntity(id);
            view = new ListView(list, id, Registration.formEntity(billFormId), "treelist".equals(Registration.formKind(id)));
        } else {
            if (parameter instanceof BaseShowParameter && ((BaseShowParameter) parameter).getPkId() != null
                    && parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            view = new FormView(parameter, id, Registration.formEntity(id));
        }
        for (Map.Entry<String, String> c : Registration.formControls(id).entrySet()) {
            Control control = newControl(c.getValue());
            control.setKey(c.getKey());
            if (control instanceof BillList) {
                ((BillList) control).setBillFormId(Registration.controlEntity(id, c.getKey()));
            }
            view.addControl(control);
        }
        for (String name : Registration.formPlugins(id)) {
            view.addPlugin(Registration.newInstance(name, AbstractFormPlugin.class));
        }
        view.setParentView(parent);
        SessionManager.getCurrent().put(view.getPageId(), view);
        view.open();
        return (T) view;
    }

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
        "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.filter."};

    private static Control newControl(String type) {
        if (type.indexOf('.') > 0) {
            return Registration.newInstance(type, Control.class);
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Class<?> c = Class.forName(pkg + type);
                if (Control.class.isAssignableFrom(c)) {
                    return (Control) c.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + type, e);
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    /**
     * Imports files into an entity through the import registered under this id (kind import: its entity and its
     * BatchImportPlugin); returns the import context with the bills read and the logs per file.
     */
    public static ImportContext importFiles(String importId, List<String> urls, Map<String, Object> option) {
        String entity = Registration.formEntity(importId);
        List<String> plugins = Registration.formPlugins(importId);
        BatchImportPlugin plugin = plugins.isEmpty() ? new BatchImportPlugin()
                : Registration.newInstance(plugins.get(0), BatchImportPlugin.class);
        return plugin.execute(new ImportContext(entity, urls, option));
    }
}
