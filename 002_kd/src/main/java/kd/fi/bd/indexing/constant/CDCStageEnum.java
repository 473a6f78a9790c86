/*
 * Lists the stages of a change-data-capture task, each with an int value, with lookup from an int
 * and a string code for each stage.
 */
package kd.fi.bd.indexing.constant;

public enum CDCStageEnum {
    Waiting_Start(0),
    Started(1),
    Processing(2),
    Suspend(3),
    Completed(4),
    Canceled(5);

    private int value;

    CDCStageEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for any code outside 0 to 5, so callers must handle an unknown stage.
     */
    public static CDCStageEnum getCDCStageEnum(int code) {
        switch (code) {
            case 0:
                return Waiting_Start;
            case 1:
                return Started;
            case 2:
                return Processing;
            case 3:
                return Suspend;
            case 4:
                return Completed;
            case 5:
                return Canceled;
            default:
                return null;
        }
    }

    /**
     * Matches getValue as text for stages 0 to 4, but Canceled, whose value is 5, yields "9"; so
     * the string code cannot be fed back through getCDCStageEnum for Canceled.
     */
    public String getValueCode(){
        switch (this.value){
            case 0:
                return "0";
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "3";
            case 4:
                return "4";
            case 5:
                return "9";
            default:
                return null;
        }
    }

}
