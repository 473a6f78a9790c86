package kd.fi.bd.accounttableref;

/**
 * 单个组织的执行结果
 */
public class SingleOrgExcuteResult {

    private final SingleOrgExcuteParam excuteParam;

    /**
     * A new result is a success without messages until a check or a service says otherwise.
     */
    private ExcuteCommonResult commonResult = new ExcuteCommonResult();

    public SingleOrgExcuteResult(SingleOrgExcuteParam excuteParam) {
        this.excuteParam = excuteParam;
        this.commonResult.setSuccess(true);
    }

    public SingleOrgExcuteParam getExcuteParam() {
        return excuteParam;
    }

    public ExcuteCommonResult getCommonResult() {
        return commonResult;
    }

    public void setCommonResult(ExcuteCommonResult commonResult) {
        this.commonResult = commonResult;
    }
}
