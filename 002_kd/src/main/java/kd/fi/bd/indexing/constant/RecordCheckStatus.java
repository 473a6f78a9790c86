/*
 * Outcome of checking how many records a query found against its limit, stored as an int from -1
 * to 2.
 */
package kd.fi.bd.indexing.constant;

public enum RecordCheckStatus {
    UnCheck(-1),
    No_Record(0),
    Within_Limit(1),
    Exceed_Limit(2);

    private int value;

    RecordCheckStatus(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    /**
     * Any value other than -1, 0 or 1 parses as Exceed_Limit, e.g. 2, 7 or -5, so parse never
     * returns null.
     */
    public static RecordCheckStatus parse(int value){
        switch (value) {
            case -1:
                return UnCheck;
            case 0:
                return No_Record;
            case 1:
                return Within_Limit;
            default:
                return Exceed_Limit;
        }
    }
}
