/*
 * Plain data holder for one setting row: a name, an on/off flag and an int resource id. Each is
 * read and written through a getter and setter with no checks.
 */
package com.peltanor.calleridannounce.announcerid.models;

public class SettingItem {
	private String settingName;
	private boolean settingOn;
	private int resourceId;
	
	public int getRsc() {
		return resourceId;
	}

	public String getSettingname() {
		return settingName;
	}

	public boolean isSettignOn() {
		return settingOn;
	}

	public void setRsc(int resourceId) {
		this.resourceId = resourceId;
	}

	public void setSettignOn(boolean settingOn) {
		this.settingOn = settingOn;
	}

	public void setSettingname(String settingName) {
		this.settingName = settingName;
	}
}
