/*
 * Feeds a pager with one page per entry of the examples string array, building each page as an
 * ExampleFragment whose arguments carry its index and the raw entry text, which the fragment
 * splits itself.
 */
package com.mivetec.fakenewsapp;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class ExamplesAdapter extends FragmentStateAdapter {

    private final String[] examples;

    // Constructor
    public ExamplesAdapter(Fragment fragment) {
        super(fragment);
        // Loaded once in the constructor, so the page count and contents stay fixed for this
        // adapter's lifetime.
        this.examples = fragment.getResources().getStringArray(R.array.examples);
    }

    // Creating fragment providing parameters
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new ExampleFragment();
        Bundle args = new Bundle();
        args.putInt(ExampleFragment.POSITION, position);
        args.putString(ExampleFragment.TEXT, examples[position]);
        fragment.setArguments(args);
        return fragment;
    }

    // Item count corresponds to the count of the available examples
    @Override
    public int getItemCount() {
        return this.examples.length;
    }
}
