/*
 * Holds one app entry for a selection list: its package name, its display label and whether it is
 * currently chosen. The constructor sets all three through the setters, and each value can be
 * changed later.
 */
package com.peltanor.calleridannounce.announcerid.preferences;

public class SelectableApp {

    private String pkgName;
    private String label;
    private boolean selected;

    public SelectableApp(String packageName, String label, boolean selected) {
        this.setPkgName(packageName);
        this.setLabel(label);
        this.setIsselected(selected);
    }

    public String getLabel() {
        return this.label;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    /**
     * Reports the selection flag set by the constructor or by the latest setIsselected call.
     */
    public boolean isIsselected() {
        return this.selected;
    }

    public void setIsselected(boolean isSelected) {
        this.selected = isSelected;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

}
