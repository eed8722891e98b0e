/*
 * Lets the user record one short clip per line of a genre's title list and play each one back,
 * then offers a button that opens MovieFragment once every line has a clip. initViews builds one
 * row per title with its record button, play button and progress bar, and keeps them in parallel
 * arrays by index. Pressing record starts AudioRecorder on index.wav and schedules a
 * StopRecRunnable 3000 ms later. That runnable stops recording, loads the file into SoundEngine
 * slot index and refreshes the play buttons. A single timer field drives whichever row's progress
 * bar is active.
 */
package com.jallevan.voiceintraler.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevan.voiceintraler.C;
import com.jallevan.voiceintraler.R;
import com.wa.common.AudioRecorder;
import com.wa.common.BaseFragment;
import com.wa.common.InteractiveImageView;
import com.wa.common.SoundEngine;

public class RecordFragment extends BaseFragment {
    public static final String LOG_TAG = RecordFragment.class.getSimpleName();
    private LinearLayout list;
    /**
     * Parallel arrays indexed by title position. The index is also the SoundEngine slot and the
     * recording's file name.
     */
    private InteractiveImageView[] recBtns, playBtns;
    private ProgressBar[] progs;
    /**
     * Shared by all rows. Each new record or play cancels the previous timer, so only one bar
     * animates at a time.
     */
    private CountDownTimer timer;
    private View[] items;
    private String[] titles;
    /**
     * The most recently scheduled stop. Unchecking a record button acts on this one.
     */
    private StopRecRunnable stopRecRunnable;
    /**
     * Set once the make button is in the list, so StopRecRunnable adds it only once per view.
     * initViews clears it because a new view has no button.
     */
    private boolean makeIsAdded = false;

    public void initViews(View view) {
        makeIsAdded = false;
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/bold.ttf");
        Typeface fontLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/light.ttf");
        TextView title = view.findViewById(R.id.record_title);
        title.setTypeface(fontBold);


        list = view.findViewById(R.id.list);

        // The genre picks the string array, and its length sets how many rows and sound slots this
        // screen uses.
        String genre = getArguments().getString(C.BUNDLE_KEY_GENRE);
        switch (genre) {
            case C.GENRE_EPIC:
                titles = getResources().getStringArray(R.array.epic);
                break;
            case C.GENRE_DRAMA:
                titles = getResources().getStringArray(R.array.drama);
                break;
            case C.GENRE_HORROR:
                titles = getResources().getStringArray(R.array.horror);
                break;
        }

        items = new View[titles.length];
        progs = new ProgressBar[titles.length];
        recBtns = new InteractiveImageView[titles.length];
        playBtns = new InteractiveImageView[titles.length];

        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            View listItem = LayoutInflater.from(getActivity()).inflate(R.layout.list_item, null);
            items[i] = listItem;

            TextView text = listItem.findViewById(R.id.text);
            text.setTypeface(fontLight);
            text.setText(titles[i]);

            final ProgressBar progressBar = listItem.findViewById(R.id.item_progress_bar);
            progs[i] = progressBar;

            final InteractiveImageView recBtn = listItem.findViewById(R.id.rec_btn);
            recBtns[i] = recBtn;
            recBtn.setOnCheckedListener(new InteractiveImageView.OnCheckedListener() {
                @Override
                public void onChecked(View v, boolean isChecked) {
                    if (isChecked) {
                        // Each row records to its own file in the app's external files directory.
                        // For example, row 2 writes 2.wav.
                        String filename = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/" + index + ".wav";
                        AudioRecorder.getInstance().startRecording(filename);
                        //disable all others
                        for (ProgressBar p : progs) {
                            p.setProgress(0);
                        }

                        // Disables every record button, then re-enables this one so it can be
                        // unchecked to stop early. StopRecRunnable enables them all again.
                        for (int i = 0; i < recBtns.length; i++) {
                            recBtns[i].setEnabled(false);
                        }

                        recBtn.setEnabled(true);
                        progressBar.setMax(3000);
                        try {
                            timer.cancel();
                        } catch (Exception e) {
                        }

                        // Runs for 3300 ms against a max of 3000. Progress is 3000 minus the time
                        // remaining, so it is below zero for the first 300 ms and the bar, which
                        // clamps to 0, stays empty. At 1300 ms remaining it shows 1700 of 3000.
                        timer = new CountDownTimer(3300, 100) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                progressBar.setProgress(3000 - (int) millisUntilFinished);
                            }

                            @Override
                            public void onFinish() {
                                progressBar.setProgress(0);
                            }
                        };
                        timer.start();

                        stopRecRunnable = new StopRecRunnable(recBtn, index, filename);
                        // Ends the recording after 3000 ms, which matches the bar's max.
                        recBtn.postDelayed(stopRecRunnable, 3000);
                    } else {
                        // Stopping early removes the pending delayed stop and posts it to run now,
                        // so it runs at once instead of again at 3000 ms. The null check covers an
                        // uncheck before any recording has started.
                        if (stopRecRunnable != null) {
                            recBtn.removeCallbacks(stopRecRunnable);
                            recBtn.post(stopRecRunnable);
                            try {
                                timer.cancel();
                            } catch (Exception e) {
                            }
                            progressBar.setProgress(0);
                        }
                    }
                }
            });

            InteractiveImageView playBtn = listItem.findViewById(R.id.play_btn);
            playBtns[i] = playBtn;
            playBtn.setOnClickListener(new InteractiveImageView.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plays only a row whose slot holds a loaded sound. The bar then runs the same
                    // 3300 ms timer as a recording does.
                    if (SoundEngine.getInstance().cIsLoaded(index) != 0) {
                        SoundEngine.getInstance().cStartSound(index);
                        try {
                            timer.cancel();
                        } catch (Exception e) {
                        }
                        for (ProgressBar p : progs) {
                            p.setProgress(0);
                        }
                        timer = new CountDownTimer(3300, 100) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                progressBar.setProgress(3000 - (int) millisUntilFinished);
                            }

                            @Override
                            public void onFinish() {
                                progressBar.setProgress(0);
                            }
                        };
                        timer.start();
                    }
                }
            });

            // Each row is 50 dp tall, converted to pixels for this screen, for example 100 px at
            // density 2.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            list.addView(listItem, layoutParams);
        }
        // Play buttons start hidden for rows not yet loaded, while slots loaded earlier stay
        // playable.
        updatePlayBtns();
    }

    /**
     * INVISIBLE rather than GONE keeps each row's layout the same whether or not its clip exists.
     */
    public void updatePlayBtns() {
        for (int i = 0; i < playBtns.length; i++) {
            if (SoundEngine.getInstance().cIsLoaded(i) == 0) {
                playBtns[i].setVisibility(View.INVISIBLE);
            } else {
                playBtns[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finishes the recording for one row. It runs on the UI thread through the button's handler,
     * either after the 3000 ms delay or at once when the user stops early.
     */
    private class StopRecRunnable implements Runnable {
        private InteractiveImageView recBtn;
        private int index;
        private String filename;

        public StopRecRunnable(InteractiveImageView recBtn, int index, String filename) {
            this.recBtn = recBtn;
            this.index = index;
            this.filename = filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setRecBtn(InteractiveImageView recBtn) {
            this.recBtn = recBtn;
        }

        @Override
        public void run() {
            // Re-enables every record button, undoing the lock taken when recording began.
            for (int i = 0; i < recBtns.length; i++) {
                recBtns[i].setEnabled(true);
            }
            recBtn.setChecked(false, false);
            AudioRecorder.getInstance().stopRecordingAndGetResult();
            // Loads the new file into the row's slot, which makes its play button visible and lets
            // MovieFragment fire it by that id.
            SoundEngine.getInstance().cLoadSound(index, filename);
            updatePlayBtns();
            if (!makeIsAdded) {
                boolean need = true;
                // Requires every title's slot to be loaded, so one empty slot keeps the make
                // button hidden.
                for (int i = 0; i < titles.length; i++) {
                    if (SoundEngine.getInstance().cIsLoaded(i) == 0) need = false;
                }
                if (need) {
                    InteractiveImageView makeBtn = (InteractiveImageView) LayoutInflater.from(getActivity()).inflate(R.layout.make_btn, null);
                    makeBtn.setOnClickListener(new InteractiveImageView.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes this fragment's arguments on, so MovieFragment reads the same
                            // genre.
                            Bundle bundle = getArguments();
                            getBaseActivity().setFragment(MovieFragment.class, bundle, true);
                        }
                    });
                    list.addView(makeBtn);
                    makeIsAdded = true;
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getBaseActivity().setBackground(R.drawable.back2);

        initViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Obtains the recorder each time the fragment starts, pairing with the release in onStop.
        AudioRecorder.getInstance();
    }

    @Override
    public void onStop() {
        AudioRecorder.getInstance().release();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record, container, false);
    }
}
