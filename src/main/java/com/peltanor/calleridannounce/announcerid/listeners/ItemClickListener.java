/*
 * Receives a tap or a long press on a list item, identified by its position.
 */
package com.peltanor.calleridannounce.announcerid.listeners;

public interface ItemClickListener {
	public void onItemClicked(int stickerposition);
    public void onItemLongPressed(int stickerposition);
}
