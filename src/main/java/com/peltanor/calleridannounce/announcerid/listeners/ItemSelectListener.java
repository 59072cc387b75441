/*
 * Receives a single tap on a list item, identified by its position.
 */
package com.peltanor.calleridannounce.announcerid.listeners;

public interface ItemSelectListener {
	public void onItemClicked(int position);

}
