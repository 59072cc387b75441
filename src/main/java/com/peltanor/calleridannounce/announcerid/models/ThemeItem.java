/*
 * Plain data holder for one theme: a display name, a selected flag, the theme code kept both as a
 * string and as an int, and two int resource ids for background and toolbar. Each field has a
 * getter and setter that store and return it unchanged. Nothing keeps the string and int codes
 * consistent with each other.
 */
package com.peltanor.calleridannounce.announcerid.models;

public class ThemeItem {
	private String themeName;
	private boolean themeSelected;
	private String themeCode;
	private int themeIntCode;
    private int resourceBg;
    private int resToolbar;

    public int getResToolbar() {
        return resToolbar;
    }

    public int getResourcebg() {
        return resourceBg;
    }

    public String getThemeCode() {
		return themeCode;
	}

	public int getThemeIntCode() {
		return themeIntCode;
	}

	public String getThemeName() {
		return themeName;
	}

	public boolean isThemeSel() {
		return themeSelected;
	}

	public void setResToolbar(int resToolbar) {
		this.resToolbar = resToolbar;
	}

	public void setResourcebg(int resourceBg) {
		this.resourceBg = resourceBg;
	}

	public void setThemeCode(String themeCode) {
		this.themeCode = themeCode;
	}

	public void setThemeIntCode(int themeIntCode) {
		this.themeIntCode = themeIntCode;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public void setThemeSel(boolean themeSelected) {
		this.themeSelected = themeSelected;
	}
	
}
