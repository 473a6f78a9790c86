// Stand-in for outside code (finance extension library): what a custom flex filter plug-in is given: the org, the list's filters, the bank orgs and currencies.
package kd.bos.ext.fi.gl.flexplugin;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class FilterArgs {

    private Long orgId;
    private boolean clearcorefilter;
    private List<QFilter> qFilters;
    private Set<Long> bankOrgIds;
    private List<Long> curIds;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isClearcorefilter() {
        return clearcorefilter;
    }

    public void setClearcorefilter(boolean clearcorefilter) {
        this.clearcorefilter = clearcorefilter;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public Set<Long> getBankOrgIds() {
        return bankOrgIds;
    }

    public void setBankOrgIds(Set<Long> bankOrgIds) {
        this.bankOrgIds = bankOrgIds;
    }

    public List<Long> getCurIds() {
        return curIds;
    }

    public void setCurIds(List<Long> curIds) {
        this.curIds = curIds;
    }
}
