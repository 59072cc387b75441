// Stand-in for the support preference library, written for this project (see README): not the library itself.
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Small stand-in for the support library's PreferenceViewHolder, written for this project (not the
 * library itself): the row view handed to {@link Preference#onBindViewHolder}.
 */
public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
