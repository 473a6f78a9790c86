// Stand-in of the host platform (kd.bos.*): the edit control of a base-data field; the view hands the opening of its selection list (F7) to the listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        // registered again on each request: the same listener (also a lambda from the same place) is kept once
        if (beforeF7SelectListeners.stream().noneMatch(l -> l.getClass() == listener.getClass())) {
            beforeF7SelectListeners.add(listener);
        }
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
