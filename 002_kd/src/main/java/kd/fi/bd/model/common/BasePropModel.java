package kd.fi.bd.model.common;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the small persistent models: a primary key, a status code and the creation and last
 * update times.
 */
public abstract class BasePropModel implements Serializable {

    private static final long serialVersionUID = -3960427315302718412L;

    protected long id;
    protected String status;
    protected Date createdDt;
    protected Date lastUpdateDt;

    /**
     * Both times start as the construction time.
     */
    public BasePropModel(long id, String status) {
        this.id = id;
        this.status = status;
        this.createdDt = new Date();
        this.lastUpdateDt = this.createdDt;
    }

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Changing the status also stamps the last update time.
     */
    public void setStatus(String status) {
        this.status = status;
        this.lastUpdateDt = new Date();
    }
}
