/*
 * Holds one option row's name text, image and selection view, found once when the holder is built
 * and exposed as public fields for an adapter to bind directly.
 */
package com.peltanor.calleridannounce.announcerid.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltanor.calleridannounce.announcerid.R;

public class OptionViewHolder extends RecyclerView.ViewHolder {


        public TextView opttxt;
        public ImageView optimg;
        public View optview;

        public OptionViewHolder(View itemView) {

            super(itemView);
            opttxt = (TextView) itemView.findViewById(R.id.op_name);
            optimg= (ImageView) itemView.findViewById(R.id.op_image);
            optview= itemView.findViewById(R.id.op_sel);
        }
    }
