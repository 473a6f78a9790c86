// Stand-in for outside code (finance extension library): one preset cash-flow row: item type, cash-flow item long number, account long number, debit/credit, and the assist values it applies to.
package kd.bos.ext.fi.ai.presetcf;

import java.util.HashMap;
import java.util.Map;

public class PresetCashFlowDataRow {

    private final String cfType;
    private final String cfLongNumber;
    private final String acctLongNumber;
    private final String dc;
    private final Map<String, Object> assgrp = new HashMap<>();

    public PresetCashFlowDataRow(String cfType, String cfLongNumber, String acctLongNumber, String dc) {
        this.cfType = cfType;
        this.cfLongNumber = cfLongNumber;
        this.acctLongNumber = acctLongNumber;
        this.dc = dc;
    }

    public String getCfType() {
        return cfType;
    }

    public String getCfLongNumber() {
        return cfLongNumber;
    }

    public String getAcctLongNumber() {
        return acctLongNumber;
    }

    public String getDc() {
        return dc;
    }

    /** Assist flex field -> value; empty when the row applies without assist values. */
    public Map<String, Object> getAssgrp() {
        return assgrp;
    }
}
