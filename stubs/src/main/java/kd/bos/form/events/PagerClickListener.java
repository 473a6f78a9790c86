// Stand-in of the host platform (kd.bos.*): hears page changes of a list.
package kd.bos.form.events;

public interface PagerClickListener {

    void pagerClick(PagerClickEvent evt);
}
