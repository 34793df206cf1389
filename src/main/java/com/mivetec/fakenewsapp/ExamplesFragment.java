/*
 * Inflates the examples screen and, once its view exists, attaches a pager adapter built from this
 * fragment so each example entry becomes a swipeable page.
 */
package com.mivetec.fakenewsapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

public class ExamplesFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater
                .inflate(
                        R.layout.examples_fragment_layout,
                        container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter is tied to this fragment, so its pages live under this fragment's child
        // fragment manager and lifecycle.
        ExamplesAdapter adapter = new ExamplesAdapter(this);
        ViewPager2 examplesPager = view.findViewById(R.id.examplesPager);
        examplesPager.setAdapter(adapter);
    }
}
