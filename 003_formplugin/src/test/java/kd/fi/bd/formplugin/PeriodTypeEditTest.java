/*
 * Drives the period type form against an EntityStore that setUp empties before each test, so each
 * test sees only the rows it puts. The first test checks that a new record takes the lowest free
 * id, and that a successful save notifies the parent view and closes the form. The second checks
 * which "times" options each adjust type offers, on new records and on loaded ones.
 */
package kd.fi.bd.formplugin;

import static kd.fi.bd.formplugin.FormTestData.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.FormRunner;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.store.EntityStore;

class PeriodTypeEditTest {

    @BeforeEach
    void setUp() {
        EntityStore.reset();
    }

    /**
     * Returns the "times" combo items, as locale captions when captions is true and as raw values
     * otherwise, so tests can compare against either.
     */
    private static List<String> times(BaseView form, boolean captions) {
        ComboEdit combo = form.getControl("times");
        return combo.getComboItems().stream().map(i -> captions ? i.getCaption().getLocaleValue() : i.getValue())
                .collect(Collectors.toList());
    }

    @Test
    void newTypeTakesTheSmallestUnusedIdAndASuccessfulSaveTellsTheParentAndCloses() {
        // Ids 1, 2 and 4 are taken, so the smallest unused id is 3, and the save below is expected
        // to use it.
        for (long id : new long[] {1, 2, 4}) {
            put("bd_period_type", "id", id, "number", "T" + id);
        }
        BaseView form = FormRunner.open("bd_period_type");
        form.getModel().setValue("number", "Q");
        form.getModel().setValue("adjusttype", "3");
        assertEquals(List.of("2季", "4季"), times(form, true));
        assertEquals("1", form.getModel().getValue("times"));

        assertTrue(form.invokeOperation("save").isSuccess());

        assertNotNull(EntityStore.find("bd_period_type", 3L));
        assertEquals("Q", EntityStore.find("bd_period_type", 3L).getString("number"));
        // The success notification is read from the parent view, because this form closes after
        // saving.
        assertEquals("保存成功。", ((BaseView) form.getParentView()).getNotifications().get(0).getMessage());
        assertTrue(form.isClosed());
    }

    @Test
    void adjustTypeGivesTheTimesOptions() {
        BaseView form = FormRunner.open("bd_period_type");
        form.getModel().setValue("adjusttype", "1");
        assertEquals(List.of("0"), times(form, false));
        assertEquals("0", form.getModel().getValue("times"));
        form.getModel().setValue("adjusttype", "2");
        assertEquals(List.of("1", "2", "3"), times(form, false));
        assertEquals("1", form.getModel().getValue("times"));

        // A stored times of "3" must survive reopening, not be reset to "1", which is what a fresh
        // switch to adjust type "2" picks.
        put("bd_period_type", "id", 5L, "adjusttype", "2", "times", "3");
        BaseView stored = FormRunner.open("bd_period_type", 5L);
        assertEquals(List.of("1", "2", "3"), times(stored, false));
        assertEquals("3", stored.getModel().getValue("times"));
    }
}
