/*
 * Binds each SettingItem in the list to one tile: its name, icon and an on-marker, with the whole
 * tile dimmed while mEnabled is false. A tap is passed to the ItemSelectListener as the tile's
 * current adapter position, so the listener owner must map that index back into the same list it
 * gave this adapter.
 */
package com.peltanor.calleridannounce.announcerid.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltanor.calleridannounce.announcerid.R;
import com.peltanor.calleridannounce.announcerid.listeners.ItemSelectListener;
import com.peltanor.calleridannounce.announcerid.models.SettingItem;
import com.peltanor.calleridannounce.announcerid.viewholders.OptionViewHolder;

import java.util.List;

/**
 * Tiles of the main screen. The marker shows on tiles whose announcer is on; all tiles are dimmed
 * while mEnabled (the global switch) is false, and a tap reports the tile's position.
 */
public class SettingsAdapter extends RecyclerView.Adapter<OptionViewHolder> {

    /**
     * Read only while a tile is being bound, so after flipping it the owner must ask the
     * RecyclerView to rebind (for example notifyDataSetChanged), or tiles already on screen keep
     * their old alpha.
     */
    public boolean mEnabled = true;

    /**
     * Held by reference, not copied: changes the owner makes to this list show only once the
     * adapter is told to rebind.
     */
    private final List<SettingItem> items;
    private final ItemSelectListener listener;

    public SettingsAdapter(List<SettingItem> items, ItemSelectListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final OptionViewHolder holder, int position) {
        SettingItem item = items.get(position);
        holder.opttxt.setText(item.getSettingname());
        holder.optimg.setImageResource(item.getRsc());
        // INVISIBLE rather than GONE keeps the marker's space, so the tile's layout does not shift
        // when the announcer is toggled.
        holder.optview.setVisibility(item.isSettignOn() ? View.VISIBLE : View.INVISIBLE);
        // Full opacity while the global switch is on, 0.4 while it is off; this only changes how
        // the tile looks, and taps are still reported.
        holder.itemView.setAlpha(mEnabled ? 1f : 0.4f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not taken from the bind, so a tile that
                // moved after binding reports where it sits now.
                listener.onItemClicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.callannouncer_option_item, parent, false));
    }
}
