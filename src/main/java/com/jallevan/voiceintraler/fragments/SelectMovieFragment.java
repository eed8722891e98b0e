/*
 * Shows the three genre choices and opens RecordFragment for the one tapped. initViews registers
 * this fragment as the click listener of all three buttons. onClick turns the clicked view's id
 * into a genre value, stored in a new bundle under BUNDLE_KEY_GENRE.
 */
package com.jallevan.voiceintraler.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevan.voiceintraler.C;
import com.jallevan.voiceintraler.R;
import com.wa.common.BaseFragment;
import com.wa.common.InteractiveImageView;

public class SelectMovieFragment extends BaseFragment implements InteractiveImageView.OnClickListener {
    public static final String LOG_TAG = SelectMovieFragment.class.getSimpleName();
    private TextView titleTextView;
    private InteractiveImageView epic, drama, horror;

    public void initViews(View view) {
        // Loads the bold font from assets for the title, as the other two screens do.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/bold.ttf");
        titleTextView = view.findViewById(R.id.select_movie_title);
        titleTextView.setTypeface(font);
        epic = view.findViewById(R.id.epic);
        epic.setOnClickListener(this);
        drama = view.findViewById(R.id.drama);
        drama.setOnClickListener(this);
        horror = view.findViewById(R.id.horror);
        horror.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the same back2 background that the record and movie screens use.
        getBaseActivity().setBackground(R.drawable.back2);
        initViews(view);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        // RecordFragment and MovieFragment later read the genre stored here to choose titles and a
        // trailer. An id that matches no case passes an empty bundle.
        switch (v.getId()) {
            case R.id.drama:
                bundle.putString(C.BUNDLE_KEY_GENRE, C.GENRE_DRAMA);
                break;
            case R.id.horror:
                bundle.putString(C.BUNDLE_KEY_GENRE, C.GENRE_HORROR);
                break;
            case R.id.epic:
                bundle.putString(C.BUNDLE_KEY_GENRE, C.GENRE_EPIC);
                break;
        }
        getBaseActivity().setFragment(RecordFragment.class, bundle, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_movie, container, false);
    }
}
