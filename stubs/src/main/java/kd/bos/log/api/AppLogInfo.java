// Stand-in of the host platform (kd.bos.*): one entry of the application's operation log.
package kd.bos.log.api;

import java.util.Date;

/**
 * Holds one log entry's user, time, application, object, organisation and operation; toString
 * shows only organisation, object, operation name and description.
 */
public class AppLogInfo {

    private Long userID;
    private Date logTime;
    private String bizAppID;
    private String bizObjID;
    private Long orgID;
    private String opName;
    private String opDescription;

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Date getLogTime() {
        return logTime;
    }

    public void setLogTime(Date logTime) {
        this.logTime = logTime;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    @Override
    public String toString() {
        return "AppLogInfo{org=" + orgID + ", obj=" + bizObjID + ", op=" + opName + ", " + opDescription + "}";
    }
}
