package com.peltanor.calleridannounce.announcerid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds views of a shown screen for the tests: the first view of a type (with a text, if given),
 * and a settings row by its title.
 */
final class PreferenceRows {

    private PreferenceRows() {
    }

    /**
     * Breadth-first search from root, so the match nearest the top wins. With a text given, any
     * match of the type is cast to TextView, so the type must be a TextView kind. Fails with
     * AssertionError when nothing matches.
     */
    static <V extends View> V find(View root, Class<V> type, CharSequence text) {
        List<View> todo = new ArrayList<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
                return type.cast(v);
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    todo.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    /** The row whose title is the given text. */
    static View row(View screen, String title) {
        // Takes the title's grandparent as the row, which holds only while the preference layout
        // nests the title exactly two levels below the clickable row.
        return (View) find(screen, TextView.class, title).getParent().getParent();
    }
}
