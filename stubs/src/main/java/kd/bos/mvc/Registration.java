// Stand-in of the host platform (kd.bos.*): reads the registration metadata (which plug-ins, controls and validators forms and operations carry) that modules ship as classpath resources.
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The registration: every module may ship {@code metadata/forms.properties} and {@code metadata/operations.properties}
 * (UTF-8); all copies on the classpath are merged (list values are joined, for a single value the first copy wins).
 * <pre>
 * # forms.properties: one form, bill, list or import per id
 * &lt;formId&gt;.kind=form|bill|list|treelist|import (default: form; form and bill open alike)
 * &lt;formId&gt;.entity=&lt;entity number&gt;             (default: the form id; for a list, the bill form it lists;
 *                                       for an import, the entity imported into)
 * &lt;formId&gt;.plugins=class1,class2               (form, bill or list plug-ins, in this order; for an import its
 *                                       BatchImportPlugin)
 * &lt;formId&gt;.controls=key:Type,key2:Type         (Type: a control's simple name, e.g. TreeView, BillList, or a class name;
 *                                       fields and entries the entity knows get an edit control without this)
 * &lt;formId&gt;.filters=field1,field2               (a list's filter bar: its common filter columns, e.g. useorg.id)
 * &lt;formId&gt;.columns=field1,field2               (a list's columns besides id, number and name)
 * &lt;formId&gt;.&lt;controlKey&gt;.entity=&lt;entity&gt;     (the entity that a grid (BillList) standing in a form lists)
 * flex.plugins=class1                        (the services of flex fields: AbstractFlexBasedataService)
 *
 * # operations.properties: one operation of an entity
 * &lt;entity&gt;.&lt;operation&gt;.plugins=class1,class2      (operation plug-ins)
 * &lt;entity&gt;.&lt;operation&gt;.validators=class1,class2   (validators, before those the plug-ins add)
 * &lt;entity&gt;.&lt;operation&gt;.type=save|delete|disable|enable|none   (what is done to the store; default from the key:
 *                                       save, delete or *delete, disable, enable, otherwise none)
 * &lt;entity&gt;.&lt;operation&gt;.service=class            (an EntityOperateService that does the operation instead)
 * &lt;entity&gt;.&lt;operation&gt;.name=text                 (the operation's name in logs; default: the key)
 * </pre>
 */
public final class Registration {

    public static final String FORMS = "metadata/forms.properties";
    public static final String OPERATIONS = "metadata/operations.properties";

    private static final Set<String> LIST_ATTRIBUTES = new LinkedHashSet<>(Arrays.asList("plugins", "controls", "validators", "filters", "columns"));

    private static Map<String, String> forms;
    private static Map<String, String> operations;

    private Registration() {
    }

    /** Reads the resources again (e.g. after a test put other ones on the classpath). */
    public static synchronized void reload() {
        forms = null;
        operations = null;
    }

    private static synchronized Map<String, String> forms() {
        if (forms == null) {
            forms = load(FORMS);
        }
        return forms;
    }

    private static synchronized Map<String, String> operations() {
        if (operations == null) {
            operations = load(OPERATIONS);
        }
        return operations;
    }

    private static Map<String, String> load(String resource) {
        Map<String, String> merged = new LinkedHashMap<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = Registration.class.getClassLoader();
            }
            Enumeration<URL> urls = loader.getResources(resource);
            while (urls.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = urls.nextElement().openStream();
                        Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    p.load(r);
                }
                for (String key : p.stringPropertyNames()) {
                    String value = p.getProperty(key).trim();
                    String old = merged.get(key);
                    String attr = key.substring(key.lastIndexOf('.') + 1);
                    if (old == null) {
                        merged.put(key, value);
                    } else if (LIST_ATTRIBUTES.contains(attr) && !value.isEmpty()) {
                        merged.put(key, old.isEmpty() ? value : old + "," + value);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        return merged;
    }

    private static List<String> list(String value) {
        Set<String> items = new LinkedHashSet<>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) {
                    items.add(s.trim());
                }
            }
        }
        return new ArrayList<>(items);
    }

    public static boolean isFormRegistered(String formId) {
        String prefix = formId + ".";
        return forms().keySet().stream().anyMatch(k -> k.startsWith(prefix) && k.indexOf('.', prefix.length()) < 0);
    }

    public static String formKind(String formId) {
        return forms().getOrDefault(formId + ".kind", "form");
    }

    public static String formEntity(String formId) {
        return forms().getOrDefault(formId + ".entity", formId);
    }

    public static List<String> formPlugins(String formId) {
        return list(forms().get(formId + ".plugins"));
    }

    /** Control key to control type (simple name or class name), in order. */
    public static Map<String, String> formControls(String formId) {
        Map<String, String> controls = new LinkedHashMap<>();
        for (String item : list(forms().get(formId + ".controls"))) {
            int colon = item.indexOf(':');
            if (colon < 0) {
                controls.put(item, "Control");
            } else {
                controls.put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
            }
        }
        return controls;
    }

    /** The fields of a list's columns besides id, number and name, in order. */
    public static List<String> formColumns(String formId) {
        return list(forms().get(formId + ".columns"));
    }

    /** The entity of a control (a grid that stands in a form), or null. */
    public static String controlEntity(String formId, String controlKey) {
        return forms().get(formId + "." + controlKey + ".entity");
    }

    /** The fields of a list's common filter columns, in order. */
    public static List<String> formFilterColumns(String formId) {
        return list(forms().get(formId + ".filters"));
    }

    /** The id of the list (or tree list) registered for an entity's bill form, or null. */
    public static String findListForm(String billFormId) {
        for (Map.Entry<String, String> e : forms().entrySet()) {
            String key = e.getKey();
            if (key.endsWith(".kind") && ("list".equals(e.getValue()) || "treelist".equals(e.getValue()))) {
                String id = key.substring(0, key.length() - ".kind".length());
                if (billFormId.equals(formEntity(id))) {
                    return id;
                }
            }
        }
        return null;
    }

    public static List<String> operationPlugins(String entity, String operation) {
        return list(operations().get(entity + "." + operation + ".plugins"));
    }

    public static List<String> operationValidators(String entity, String operation) {
        return list(operations().get(entity + "." + operation + ".validators"));
    }

    public static String operationService(String entity, String operation) {
        return operations().get(entity + "." + operation + ".service");
    }

    public static String operationName(String entity, String operation) {
        return operations().getOrDefault(entity + "." + operation + ".name", operation);
    }

    /** save, delete, disable, enable or none. */
    public static String operationType(String entity, String operation) {
        String type = operations().get(entity + "." + operation + ".type");
        if (type != null) {
            return type;
        }
        String key = operation.toLowerCase();
        if (key.equals("save")) {
            return "save";
        }
        if (key.endsWith("delete")) {
            return "delete";
        }
        if (key.equals("disable") || key.equals("enable")) {
            return key;
        }
        return "none";
    }

    /** Creates an instance of a registered class by its no-argument constructor. */
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = Registration.class.getClassLoader();
            }
            Class<?> c = Class.forName(className, true, loader);
            return type.cast(c.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create registered class " + className, e);
        }
    }
}
