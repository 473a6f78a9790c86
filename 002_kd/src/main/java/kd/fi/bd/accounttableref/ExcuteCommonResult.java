/*
 * Mutable outcome of one execution step: a success flag and the messages gathered for it.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行结果：是否成功及提示信息
 */
public class ExcuteCommonResult {

    /**
     * The flag is false until setSuccess is called.
     */
    private boolean success;

    private final List<String> msgs = new ArrayList<>(2);

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addMsg(String msg) {
        msgs.add(msg);
    }

    public void addMsgs(List<String> msgs) {
        this.msgs.addAll(msgs);
    }

    public List<String> getMsgs() {
        // The live list is returned, so callers that add to it change this result.
        return msgs;
    }
}
