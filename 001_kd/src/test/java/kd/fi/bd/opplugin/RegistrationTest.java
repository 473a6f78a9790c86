/*
 * Reads every operations registration resource on the test class path and checks that the host can
 * create each registered class. For each property key ending in plugins, validators or service, it
 * creates each comma-separated class name through Registration.newInstance against that key's host
 * type. It then does the same for the form plug-ins registered for bd_accountview_import, checking
 * them as batch import plug-ins. A counter makes sure at least one registered class was checked.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.mvc.Registration;
import kd.bos.service.operation.EntityOperateService;

/** The host can create every operation plug-in, validator, service and import the registration names. */
class RegistrationTest {

    /**
     * Keyed by the last dotted segment of a property key, so "x.y.plugins" maps to
     * AbstractOperationServicePlugIn; keys with any other suffix are skipped.
     */
    private static final Map<String, Class<?>> TYPES = Map.of("plugins", AbstractOperationServicePlugIn.class, "validators",
            AbstractValidator.class, "service", EntityOperateService.class);

    @Test
    void everyRegisteredClassIsCreatedWithItsHostType() throws Exception {
        int checked = 0;
        for (URL url : Collections.list(getClass().getClassLoader().getResources(Registration.OPERATIONS))) {
            Properties p = new Properties();
            try (InputStream in = url.openStream()) {
                p.load(in);
            }
            for (String key : p.stringPropertyNames()) {
                Class<?> type = TYPES.get(key.substring(key.lastIndexOf('.') + 1));
                // An unknown suffix gives an empty array, so that value is neither split nor
                // counted.
                for (String name : type == null ? new String[0] : p.getProperty(key).split(",")) {
                    // Names are trimmed because "A, B" leaves a space after the split; the key is
                    // the failure message.
                    assertDoesNotThrow(() -> Registration.newInstance(name.trim(), type), key);
                    checked++;
                }
            }
        }
        // Without this check, a class path with no registration resource, or with only unknown
        // keys, would pass with nothing checked.
        assertFalse(checked == 0);
        assertFalse(Registration.formPlugins("bd_accountview_import").isEmpty());
        for (String name : Registration.formPlugins("bd_accountview_import")) {
            assertDoesNotThrow(() -> Registration.newInstance(name, BatchImportPlugin.class));
        }
    }
}
