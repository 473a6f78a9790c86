// Stand-in of the host platform (kd.bos.*): the type of a base data entity (number, name, creating org).
package kd.bos.entity;

import kd.bos.entity.property.MainOrgProp;

public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    @Override
    public String getBillNo() {
        return getNumberProperty();
    }

    @Override
    public MainOrgProp getMainOrgProperty() {
        return mainOrgProp("createorg");
    }

    /** How the master id is kept; 0: no separate master id. */
    public int getMasteridType() {
        return 0;
    }
}
