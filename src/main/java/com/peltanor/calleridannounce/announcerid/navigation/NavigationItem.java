/*
 * Holds one drawer entry: a title, an icon resource id, and counter text with a visibility flag.
 * The counter starts as "0" and hidden, and the no-argument and two-argument constructors keep
 * those defaults.
 */
package com.peltanor.calleridannounce.announcerid.navigation;

public class NavigationItem {

	private String title;
	private int icon;
	/**
	 * The count is stored as text, so callers pass it already formatted.
	 */
	private String count = "0";
	private boolean counterVisible = false;

	public NavigationItem() {
	}

	public NavigationItem(
			String title, 
			int icon
	) {
		this.title = title;
		this.icon = icon;
	}

	public NavigationItem(
			String title, 
			int icon, 
			boolean isCounterVisible, 
			String count
	) {

		this.title = title;
		this.icon = icon;
		this.counterVisible = isCounterVisible;
		this.count = count;
	}

	public String getCount() {
		return count;
	}

	public boolean getCounterVisibility() {
		return counterVisible;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public void setCounterVisibility(boolean counterVisible) {
		this.counterVisible = counterVisible;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
