// Stand-in of the host platform (kd.bos.*): base of the services that look after flex (assistant dimension) fields: filters of their selection lists and rules of their controls (each does nothing here).
package kd.bos.form.flex;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.flex.event.FlexControlMetaEvent;
import kd.bos.form.flex.event.GridFlexBindDataEvent;

public abstract class AbstractFlexBasedataService {

    public void beforeFlexItemF7(BeforeF7SelectEvent e) {
    }

    public void createFlexControlMetas(FlexControlMetaEvent e) {
    }

    public void afterGridBindData(GridFlexBindDataEvent e) {
    }
}
