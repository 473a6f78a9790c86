/*
 * Holds the outcome of an assignment run as a result type plus a set of messages. AssignHandle
 * creates it as success and switches it to locking when another run holds the lock, adding that
 * run's message.
 */
package kd.fi.bd.formplugin.bdctrl.assign;

import java.util.HashSet;
import java.util.Set;

public class AssignResult {

    private Set<String> msgs;

    private ResultType resultType;

    public AssignResult(ResultType resultType) {
        this.resultType = resultType;
        this.msgs = new HashSet<>(10);
    }

    public enum ResultType {
        success, failed, fast_failed, locking, skip
    }

    public ResultType getResultType() {
        return resultType;
    }

    public void setResultType(ResultType resultType) {
        this.resultType = resultType;
    }

    public Set<String> getMsgs() {
        return msgs;
    }

    public void setMsgs(Set<String> msgs) {
        this.msgs = msgs;
    }
}
