// Stand-in of the host platform (kd.bos.*): a page of a list was chosen (the stand-in's lists show all rows on one page).
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {

    public PagerClickEvent(Object source) {
        super(source);
    }
}
