// Stand-in for outside code (finance extension library): a voucher entry to find the preset cash-flow item for: account long number, item type, debit/credit and its assist values (a group id or their JSON).
package kd.bos.ext.fi.ai.presetcf;

import java.util.Objects;

public class PresetCashFlowItemParam {

    private final String acctLongnumber;
    private final String itemType;
    private final String dc;
    private final long assgrp;
    private String assGrpJsonStr;

    public PresetCashFlowItemParam(String acctLongnumber, String itemType, String dc, long assgrp) {
        this.acctLongnumber = acctLongnumber;
        this.itemType = itemType;
        this.dc = dc;
        this.assgrp = assgrp;
    }

    public String getAcctLongnumber() {
        return acctLongnumber;
    }

    public String getItemType() {
        return itemType;
    }

    public String getDc() {
        return dc;
    }

    public long getAssgrp() {
        return assgrp;
    }

    public String getAssGrpJsonStr() {
        return assGrpJsonStr;
    }

    public void setAssGrpJsonStr(String assGrpJsonStr) {
        this.assGrpJsonStr = assGrpJsonStr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PresetCashFlowItemParam)) {
            return false;
        }
        PresetCashFlowItemParam p = (PresetCashFlowItemParam) o;
        return assgrp == p.assgrp && Objects.equals(acctLongnumber, p.acctLongnumber)
                && Objects.equals(itemType, p.itemType) && Objects.equals(dc, p.dc)
                && Objects.equals(givenAssGrpJson(), p.givenAssGrpJson());
    }

    @Override
    public int hashCode() {
        return Objects.hash(acctLongnumber, itemType, dc, assgrp, givenAssGrpJson());
    }

    /** The assist JSON identifies the entry only without a group id; with one, the JSON is read from the group. */
    private String givenAssGrpJson() {
        return assgrp > 0 ? null : assGrpJsonStr;
    }
}
