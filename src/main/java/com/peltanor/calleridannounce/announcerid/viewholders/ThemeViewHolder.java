/*
 * Holds one theme row's views for a RecyclerView: the name text, a LinearLayout background and the
 * selected-theme icon. Lookups happen once in the constructor, and the getters return those same
 * views, so an adapter can set the name, background and selection mark while binding.
 */
package com.peltanor.calleridannounce.announcerid.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltanor.calleridannounce.announcerid.R;

public class ThemeViewHolder extends RecyclerView.ViewHolder {
    private final ImageView selectedIcon;
    private final TextView themeName;
    private final LinearLayout background;

    public ThemeViewHolder(final View itemView) {
        super(itemView);
        themeName = (TextView) itemView.findViewById(R.id.theme_name);
        background = (LinearLayout) itemView.findViewById(R.id.backgd_color);
        selectedIcon = (ImageView) itemView.findViewById(R.id.selected_theme);

    }



    /**
     * Returns the icon that marks the selected theme.
     */
    public ImageView getSelectedIcon() {
        return selectedIcon;
    }

    public LinearLayout getThbg() {
        return background;
    }


    public TextView getThname() {
        return themeName;
    }
}
