/*
 * Shows one example on a pager page: the arguments carry a zero-based position and a text holding
 * a category and a content joined by a separator, and the two parts are written into the layout's
 * two text views.
 */
package com.mivetec.fakenewsapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ExampleFragment extends Fragment {

    // Parameters necessary to create the fragment from bundle items
    public static final String POSITION = "position";
    public static final String TEXT = "text";
    private static final String SEPARATOR = "___";

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater
                .inflate(
                        R.layout.example_fragment_layout,
                        container, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Bundle data = getArguments();
        if (data == null ||
                !data.containsKey(POSITION) ||
                !data.containsKey(TEXT))
        {
            throw new RuntimeException("Invalid bundle provided!");
        } else {
            int position = data.getInt(POSITION);
            // The text must split into exactly two parts, so "Satire___Some headline" gives
            // category "Satire" and content "Some headline", while text with no separator or with
            // two of them fails below.
            String[] text = data.getString(TEXT).split(SEPARATOR);
            if (text.length != 2)
            {
                throw new RuntimeException("Invalid text provided!");
            } else {
                TextView category = view.findViewById(R.id.exampleCategory);
                // Position is zero-based, so page 0 is labelled "1. " followed by the category.
                category.setText((position + 1) + ". " + text[0]);
                TextView content = view.findViewById(R.id.exampleContent);
                content.setText(text[1]);
            }
        }
    }
}
