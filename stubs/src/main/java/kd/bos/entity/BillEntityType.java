// Stand-in of the host platform (kd.bos.*): the type of a bill (bill number and main org fields).
package kd.bos.entity;

import kd.bos.entity.property.MainOrgProp;

public class BillEntityType extends MainEntityType {

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }

    public MainOrgProp getMainOrgProperty() {
        return mainOrgProp("org");
    }

    protected MainOrgProp mainOrgProp(String name) {
        Object p = getProperties().get(name);
        if (p instanceof MainOrgProp) {
            return (MainOrgProp) p;
        }
        MainOrgProp prop = new MainOrgProp();
        prop.setName(name);
        prop.setBaseEntityId("bos_org");
        prop.setParent(this);
        return prop;
    }
}
