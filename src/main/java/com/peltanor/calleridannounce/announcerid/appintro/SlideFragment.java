/*
 * Shows one intro page whose layout is chosen at creation time: newInstance stores the layout id
 * in the fragment arguments under "ResId", onCreate reads it back, and onCreateView inflates it.
 */
package com.peltanor.calleridannounce.announcerid.appintro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SlideFragment extends Fragment {

    private int resId;

    public static SlideFragment newInstance(int resId) {
        SlideFragment sampleSlide = new SlideFragment();

        Bundle args = new Bundle();
        args.putInt("ResId", resId);
        // The system restores arguments when it recreates the fragment, so the layout id survives
        // that; resId stays 0 if the key is missing.
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("ResId")) {
            resId = getArguments().getInt("ResId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(resId, container, false);
    }
}
