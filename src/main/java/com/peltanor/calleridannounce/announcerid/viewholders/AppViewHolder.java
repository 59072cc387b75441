/*
 * Holds the views of one app row in a RecyclerView: its title text, logo image and enabled switch.
 * The views are looked up once when the holder is built, so an adapter binding rows reuses them
 * through the getters without repeating findViewById.
 */
package com.peltanor.calleridannounce.announcerid.viewholders;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltanor.calleridannounce.announcerid.R;

public class AppViewHolder extends RecyclerView.ViewHolder {

        private final ImageView logo;
        private final TextView appTitle;
        private final SwitchCompat enabledSwitch;

        public AppViewHolder(final View itemView) {
            super(itemView);
            appTitle = (TextView) itemView.findViewById(R.id.shareapptext);
            logo = (ImageView) itemView.findViewById(R.id.shareapplogo);
            enabledSwitch = (SwitchCompat) itemView.findViewById(R.id.app_added);

        }




        public TextView getAppTiltle() {
            return appTitle;
        }

       public SwitchCompat getEnabledswitch() {
            return enabledSwitch;
        }

       public ImageView getLogo() {
            return logo;
        }
    }
