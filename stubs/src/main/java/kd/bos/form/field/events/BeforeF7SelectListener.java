// Stand-in of the host platform (kd.bos.*): hears a base-data field about to open its selection list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
