package com.peltanor.calleridannounce.announcerid.appintro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltanor.calleridannounce.announcerid.R;

/**
 * Last slide of the intro: the app's icon and name before Done.
 */
public class FinalSlide extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.callannouncer_intro_final, container, false);
    }
}
