/*
 * Plays a genre's trailer and, while it runs, fires recorded sound slots at fixed times in it.
 * onViewCreated picks the trailer resource, the image and one of six time-ordered sample sets from
 * the genre argument and the device language, then fills the sets. Checking the play button
 * releases any earlier player, refills the sets, starts a new player, and launches a thread that
 * polls the position and removes each sample as it fires, while a timer moves the progress bar.
 * Unchecking or stopping the fragment releases the player and cancels the timer, which ends both.
 */
package com.jallevan.voiceintraler.fragments;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevan.voiceintraler.C;
import com.jallevan.voiceintraler.R;
import com.wa.common.InteractiveImageView;
import com.wa.common.InterstitialFragment;
import com.wa.common.SoundEngine;

import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

public class MovieFragment extends InterstitialFragment implements InteractiveImageView.OnCheckedListener, InteractiveImageView.OnClickListener {
    public static final String LOG_TAG = MovieFragment.class.getSimpleName();
    private InteractiveImageView playPauseBtn;
    private MediaPlayer mp;
    private CountDownTimer timer;
    private ProgressBar progressBar;
    private int soundId;
    private ImageView img;
    private TextView titleTextView;
    /**
     * Points at one of the six sets below. The polling thread empties it as samples fire, so init
     * must refill it before each play. It stays null if the genre matches no case.
     */
    private TreeSet<SampleWithTime> samples;//ordered
    /**
     * Set once when the class loads, from the default locale's display language. It picks between
     * the _ru and _en trailer and set.
     */
    private static boolean isRussian = "русский".equals(Locale.getDefault().getDisplayLanguage());

    /**
     * Orders samples by time alone. A TreeSet using it treats two samples with equal times as the
     * same element and keeps only the first added, whatever their ids.
     */
    public final SampleWithTimeComparator comparator = new SampleWithTimeComparator();
    public final TreeSet<SampleWithTime> epic_en = new TreeSet<>(comparator),
            epic_ru = new TreeSet<>(comparator),
            horror_en = new TreeSet<>(comparator),
            horror_ru = new TreeSet<>(comparator),
            romantic_en = new TreeSet<>(comparator),
            romantic_ru = new TreeSet<>(comparator);

    class SampleWithTimeComparator implements Comparator<SampleWithTime> {

        @Override
        public int compare(SampleWithTime lhs, SampleWithTime rhs) {
            return Float.compare(lhs.time, rhs.time);
        }
    }

    /**
     * One timed cue. id is the SoundEngine slot to start, the same numbers RecordFragment loads
     * recordings into by row index, and time is in seconds into the trailer.
     */
    class SampleWithTime {
        float time;
        int id;

        public SampleWithTime(int id, float time) {
            this.time = time;
            this.id = id;
        }

        /**
         * Compares id and time with Float.compare. The TreeSets never call this or hashCode, since
         * they rely only on the comparator.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SampleWithTime that = (SampleWithTime) o;

            if (id != that.id) return false;
            if (Float.compare(that.time, time) != 0) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = id;
            result = 31 * result + (time != +0.0f ? Float.floatToIntBits(time) : 0);
            return result;
        }
    }

    /**
     * Clears and refills all six sets with their fixed cues, not just the current one. Adds are
     * sorted by time whatever the call order: horror_ru adds 64.98 before 39.0, yet pollFirst
     * yields 23.2, 35.7, 39.0, 49.7, 63.1, 64.98.
     */
    public void init() {
        horror_en.clear();
        horror_ru.clear();

        epic_en.clear();
        epic_ru.clear();

        romantic_en.clear();
        romantic_ru.clear();

        horror_en.add(new SampleWithTime(1, 20.3f));
        horror_en.add(new SampleWithTime(1, 31.7f));
        horror_en.add(new SampleWithTime(2, 35.0f));
        horror_en.add(new SampleWithTime(0, 45.9f));
        horror_en.add(new SampleWithTime(0, 51.8f));
        horror_en.add(new SampleWithTime(1, 53.9f));

        horror_ru.add(new SampleWithTime(1, 23.2f));
        horror_ru.add(new SampleWithTime(1, 35.7f));
        horror_ru.add(new SampleWithTime(1, 64.98f));
        horror_ru.add(new SampleWithTime(2, 39.0f));
        horror_ru.add(new SampleWithTime(0, 49.7f));
        horror_ru.add(new SampleWithTime(0, 63.1f));

        romantic_en.add(new SampleWithTime(0, 7.9f));
        romantic_en.add(new SampleWithTime(1, 9.9f));
        romantic_en.add(new SampleWithTime(1, 39.3f));
        romantic_en.add(new SampleWithTime(2, 32.0f));
        romantic_en.add(new SampleWithTime(2, 46.5f));

        romantic_ru.add(new SampleWithTime(0, 7.9f));
        romantic_ru.add(new SampleWithTime(1, 9.8f));
        romantic_ru.add(new SampleWithTime(2, 32.8f));
        romantic_ru.add(new SampleWithTime(1, 38.8f));
        romantic_ru.add(new SampleWithTime(2, 46.5f));

        epic_en.add(new SampleWithTime(1, 25.0f));
        epic_en.add(new SampleWithTime(1, 32.0f));
        epic_en.add(new SampleWithTime(0, 39.5f));
        epic_en.add(new SampleWithTime(0, 59.5f));
        epic_en.add(new SampleWithTime(3, 42.6f));
        epic_en.add(new SampleWithTime(2, 47.0f));
        epic_en.add(new SampleWithTime(2, 55.5f));

        epic_ru.add(new SampleWithTime(1, 22.8f));
        epic_ru.add(new SampleWithTime(1, 30.5f));
        epic_ru.add(new SampleWithTime(0, 41.0f));
        epic_ru.add(new SampleWithTime(3, 43.2f));
        epic_ru.add(new SampleWithTime(2, 48.5f));
        epic_ru.add(new SampleWithTime(2, 59.0f));
        epic_ru.add(new SampleWithTime(0, 61.0f));
        epic_ru.add(new SampleWithTime(1, 62.5f));
    }

    @Override
    public void onChecked(View v, boolean isChecked) {
        // Releases the previous player and cancels the timer first, so a repeat check never leaves
        // two players. The exceptions are swallowed because both are null until the first play.
        try {
            mp.release();
        } catch (Exception e) {
        }
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        // Reset on both check and uncheck, so a paused trailer shows an empty bar.
        progressBar.setProgress(0);
        if (isChecked) {
            // Refills the sets because the previous run's thread removed every cue it fired. For
            // example, a horror_en play stopped past 35 s leaves only the 45.9, 51.8 and 53.9
            // cues.
            init();
            mp = MediaPlayer.create(getActivity(), soundId);
            try {
                mp.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mp.start();
            mp.setVolume(0.3f, 0.3f);
            // Polls this player's position and fires each sample once its time has passed. For
            // example, 20.3 s fires at 20300 ms. The thread returns once the set is empty, or once
            // the player is released (pause or onStop) and throws, so the next play's thread is
            // the only one left on the set.
            final MediaPlayer player = mp;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        if (samples.isEmpty()) return;
                        try {
                            if (player.getCurrentPosition() >= samples.first().time * 1000) {
                                SampleWithTime s = samples.pollFirst();
                                SoundEngine.getInstance().cStartSound(s.id);
                            }
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            }).start();
            // The max is the trailer length in milliseconds, and each 100 ms tick sets progress to
            // the position in milliseconds. For example, 15000 of a 60000 ms trailer fills a
            // quarter of the bar.
            progressBar.setMax(mp.getDuration());
            timer = new CountDownTimer(mp.getDuration(), 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Reads the mp field rather than the captured player. The cancel calls in
                    // onChecked and onStop stop the ticks when that player is released.
                    progressBar.setProgress(mp.getCurrentPosition());
                }

                @Override
                public void onFinish() {
                    progressBar.setProgress(0);
                }
            };
            timer.start();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Must run before the genre switch in onViewCreated, which sets the image on the img found
     * here. Registers this fragment as the play button's check listener, so each toggle goes to
     * onChecked.
     */
    public void initViews(View view) {
        playPauseBtn = view.findViewById(R.id.play_pause_btn);
        playPauseBtn.setOnCheckedListener(this);
        img = view.findViewById(R.id.imageView);
        progressBar = view.findViewById(R.id.movie_progress_bar);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/bold.ttf");
        titleTextView = view.findViewById(R.id.movie_title);
        titleTextView.setTypeface(font);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getBaseActivity().setBackground(R.drawable.back2);
        initViews(view);
        // A missing genre key yields an empty string, which matches no case and leaves soundId 0
        // and samples null.
        String genre = getArguments().getString(C.BUNDLE_KEY_GENRE, "");
        switch (genre) {
            case C.GENRE_DRAMA:
                // Drama uses trailer2 and the romantic sets, horror uses trailer3, and epic uses
                // trailer1 with the action image.
                soundId = isRussian ? R.raw.trailer2_rus : R.raw.trailer2_eng;
                samples = isRussian ? romantic_ru : romantic_en;
                img.setImageResource(R.drawable.ui04_drama_03);
                break;
            case C.GENRE_HORROR:
                soundId = isRussian ? R.raw.trailer3_rus : R.raw.trailer3_eng;
                samples = isRussian ? horror_ru : horror_en;
                img.setImageResource(R.drawable.ui04_horror_03);
                break;
            case C.GENRE_EPIC:
                soundId = isRussian ? R.raw.trailer1_rus : R.raw.trailer1_eng;
                samples = isRussian ? epic_ru : epic_en;
                img.setImageResource(R.drawable.ui04_action_03);
                break;
        }
        // Fills the sets when the view is created. onChecked refills them again before each play.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movie, container, false);
    }

    @Override
    public void onStop() {
        // Guarded for the case where nothing was ever played and mp and timer are null. The timer
        // reads the player, so it stops with it.
        try {
            mp.release();
        } catch (Exception e) {
        }
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        super.onStop();
    }
}
