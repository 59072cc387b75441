/*
 * Plain data holder for one status row, pairing a text and a value string with an int resource id.
 * Setters store their argument as given, so a null passes straight through to the getter.
 */
package com.peltanor.calleridannounce.announcerid.models;

public class StatusItem {
	private String statusText;
	private int statusResource;
	private String statusValue;

	public int getStatusrsc() {
		return statusResource;
	}

	public String getStatustext() {
		return statusText;
	}

	public String getStatusval() {
		return statusValue;
	}

	public void setStatusrsc(int statusResource) {
		this.statusResource = statusResource;
	}

	public void setStatustext(String statusText) {
		this.statusText = statusText;
	}

	public void setStatusval(String statusValue) {
		this.statusValue = statusValue;
	}
}
