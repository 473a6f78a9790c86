/*
 * Plain mutable holder pairing an assist id with a required flag, with no behaviour beyond its
 * getters and setters.
 */
package kd.fi.bd.opplugin;

public class CashflowAssistEntryInfo {
	private long assistId;
	private boolean isrequire;

	/**
	 * With this constructor assistId starts at 0 and isrequire at false.
	 */
	public CashflowAssistEntryInfo() {
	}

	public CashflowAssistEntryInfo(long assistId, boolean isrequire) {
		this.assistId = assistId;
		this.isrequire = isrequire;
	}

	public void setAssistId(long assistId) {
		this.assistId = assistId;
	}

	public long getAssistId() {
		return assistId;
	}

	public boolean isIsrequire() {
		return isrequire;
	}

	public void setIsrequire(boolean isrequire) {
		this.isrequire = isrequire;
	}
}
