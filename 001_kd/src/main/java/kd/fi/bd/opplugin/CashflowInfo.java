/*
 * Plain holder of a cash-flow item's flags, name, type, direction and assist entries; fields are
 * set one by one, and the entries are appended through addEntry or replaced as a whole.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored state of one cash-flow item, read before a save so the validator can tell which
 * properties and assist entries the edit changed.
 */
public class CashflowInfo {
	private long id;
	private boolean isprefit;
	private boolean isexchangerate;
	private String name;
	private String type;
	private String direction;
	/**
	 * Starts as an empty list, so addEntry works without setEntry being called first.
	 */
	private List<CashflowAssistEntryInfo> entry = new ArrayList<>(8);

	public void setId(long id) {
		this.id = id;
	}

	public boolean isIsprefit() {
		return isprefit;
	}

	public void setIsprefit(boolean isprefit) {
		this.isprefit = isprefit;
	}

	public boolean isIsexchangerate() {
		return isexchangerate;
	}

	public void setIsexchangerate(boolean isexchangerate) {
		this.isexchangerate = isexchangerate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public List<CashflowAssistEntryInfo> getEntry() {
		return entry;
	}

	/**
	 * Replaces the list itself; later addEntry calls append to the list passed here, so a null
	 * list makes them fail.
	 */
	public void setEntry(List<CashflowAssistEntryInfo> entry) {
		this.entry = entry;
	}

	public void addEntry(CashflowAssistEntryInfo entryInfo) {
		this.entry.add(entryInfo);
	}
}
