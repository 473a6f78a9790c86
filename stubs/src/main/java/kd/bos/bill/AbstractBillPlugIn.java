// Stand-in of the host platform (kd.bos.*): base of bill (and base-data edit) form plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
