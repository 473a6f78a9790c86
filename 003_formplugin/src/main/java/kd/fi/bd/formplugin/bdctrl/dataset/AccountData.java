package kd.fi.bd.formplugin.bdctrl.dataset;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts of one master id within an assign group: every number the master carries, in the
 * order found, and the number kept for it.
 */
public class AccountData {

    private final List<String> nums = new ArrayList<>(4);

    private String number;

    private long masterId;

    public List<String> getNums() {
        return nums;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getMasterId() {
        return masterId;
    }

    public void setMasterId(long masterId) {
        this.masterId = masterId;
    }
}
