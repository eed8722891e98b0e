/*
 * Drives the app through Robolectric as a user would: each test starts MainActivity on new
 * SoundEngine and AudioRecorder singletons, presses views with synthetic touches and moves the
 * paused main looper's clock with idle. The microphone is fed a crafted signal whose bytes name
 * its row, and an AudioTrack listener decodes which row's clip reached the speaker. Recording and
 * playback run on real threads, so tests mix looper idling with real sleeps and polling before
 * they assert.
 */
package com.jallevan.voiceintraler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevan.voiceintraler.fragments.MovieFragment;
import com.wa.common.AudioRecorder;
import com.wa.common.SoundEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Each job as a user does it, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity activity;
    /** The first byte pair of each clip that reached the speaker: row r's clip starts 0, 0x20 + 0x10 * r. */
    private final List<Integer> played = Collections.synchronizedList(new ArrayList<Integer>());

    /** Tests share one process: each starts with new singletons, as the app does in a new process. */
    private static void newInstance(Class<?> type) throws Exception {
        // setAccessible lets the call reach a non-public constructor and the private static field,
        // whose old object is then replaced.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = type.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    @Before
    public void startApp() throws Exception {
        // Both are reset before the activity is set up, so nothing it creates can see clips or
        // state left by an earlier test.
        newInstance(SoundEngine.class);
        newInstance(AudioRecorder.class);
        // Each write to a track adds one entry: a clip of row r starts with bytes 0 and 0x20 +
        // 0x10 * r, so row 2 gives (0x40 - 0x20) / 0x10 = 2; rows 0 to 3 give 0x20 to 0x50, all
        // below 0x80, so the signed byte decodes back unchanged.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add((data[1] - 0x20) / 0x10));
        activity = Robolectric.setupActivity(MainActivity.class);
        // The fragment commit in onCreate is only scheduled, so the looper must run once before
        // the picker's views exist.
        idle(0);
    }

    private void idle(long ms) {
        // Runs every task due on the main looper within the next ms milliseconds of its clock,
        // which does not move on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void press(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point inside the view make a click; idle(0) runs the click,
        // which the view posts rather than performs at once.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(0);
    }

    private void back() {
        // Calls the activity's Back handling directly, so it pops the last back-stack entry or
        // finishes the activity when none is left.
        activity.onBackPressed();
        idle(0);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private View row(int i) {
        return ((LinearLayout) view(R.id.list)).getChildAt(i);
    }

    private int drawableId(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void waitFor(int count) throws InterruptedException {
        // Playback threads are not driven by the looper, so this polls for up to about 5 s of real
        // time; the assert then reports any shortfall.
        for (int i = 0; i < 500 && played.size() < count; i++) Thread.sleep(10);
        assertEquals(count, played.size());
    }

    /** A clip of 200 silent samples, then 4000 samples of 0x(2+row)000, loud enough to pass the gate. */
    private static byte[] clip(int row) {
        // 8400 bytes are 4200 samples: the first 400 bytes stay zero, and only the high byte of
        // each later sample is set, e.g. row 1 gives 0x3000, which is 12288.
        byte[] signal = new byte[8400];
        for (int i = 400; i < signal.length; i += 2) signal[i + 1] = (byte) (0x20 + 0x10 * row);
        return signal;
    }

    /** Feeds the microphone once with signal and waits until the recorder has read it all. */
    private void speak(byte[] signal, View recButton) throws InterruptedException {
        AtomicInteger read = new AtomicInteger();
        // The source hands out the signal in pieces of at most the requested size and returns 0
        // once it is used up; read is atomic because the recorder's thread advances it while the
        // test thread polls it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int n = Math.min(size, signal.length - read.get());
                System.arraycopy(signal, read.get(), buffer, offset, n);
                read.addAndGet(n);
                return n;
            }
        });
        press(recButton);
        // Waits in real time, up to about 5 s, until every byte has been taken, since reading
        // happens off the looper.
        for (int i = 0; i < 500 && read.get() < signal.length; i++) Thread.sleep(10);
    }

    private void record(int row) throws InterruptedException {
        speak(clip(row), row(row).findViewById(R.id.rec_btn));
        // Three seconds of looper time is enough for a recording to stop by itself, as the
        // recording test checks.
        idle(3000);
    }

    private byte[] recorded(int row) throws Exception {
        // The recorder writes row r to r.wav in the app's external files directory; the 44 header
        // bytes are skipped so only samples are compared.
        byte[] wav = Files.readAllBytes(new File(activity.getExternalFilesDir(null), row + ".wav").toPath());
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    /** The ad step runs once on a timer, a second after the movie screen is made. */
    private void adStep() throws InterruptedException {
        // Sleeping lets real time pass, which the looper clock alone does not; idle(0) then runs
        // whatever reached the main thread meanwhile.
        Thread.sleep(1100);
        idle(0);
        assertTrue(ShadowLog.getLogsForTag("SendStat").stream().anyMatch(l -> l.msg.equals("showAD 100")));
    }

    private String font(TextView text) {
        // The family name Robolectric reports is the asset path the typeface was created from.
        return shadowOf(text.getTypeface()).getFontDescription().getFamilyName();
    }

    private ProgressBar progress(int row) {
        return row(row).findViewById(R.id.item_progress_bar);
    }

    @Test
    public void startShowsThePicker() {
        TextView title = (TextView) view(R.id.select_movie_title);
        assertEquals(activity.getString(R.string.select_movie_title), title.getText().toString());
        assertEquals("fonts/bold.ttf", font(title));
        assertEquals(R.drawable.btn_epic, drawableId((ImageView) view(R.id.epic)));
        assertEquals(R.drawable.btn_drama, drawableId((ImageView) view(R.id.drama)));
        assertEquals(R.drawable.btn_horror, drawableId((ImageView) view(R.id.horror)));
        assertEquals(R.drawable.back2, shadowOf(((View) title.getParent().getParent()).getBackground()).getCreatedFromResId());
    }

    @Test
    public void eachGenreOpensItsRecordScreenAndBackReturns() {
        // Each triple is the picker button, the string array holding the row texts and the number
        // of rows.
        int[][] genres = {{R.id.epic, R.array.epic, 4}, {R.id.drama, R.array.drama, 3}, {R.id.horror, R.array.horror, 3}};
        for (int[] genre : genres) {
            press(view(genre[0]));
            LinearLayout list = (LinearLayout) view(R.id.list);
            assertEquals(genre[2], list.getChildCount());
            for (int i = 0; i < genre[2]; i++) {
                TextView text = row(i).findViewById(R.id.text);
                assertEquals(activity.getResources().getStringArray(genre[1])[i], text.getText().toString());
                assertEquals("fonts/light.ttf", font(text));
                // A new screen holds no clips, so every row can record and no play button shows.
                assertTrue(progress(i) != null && row(i).findViewById(R.id.rec_btn).isEnabled());
                assertEquals(View.INVISIBLE, row(i).findViewById(R.id.play_btn).getVisibility());
            }
            back();
            assertTrue(view(R.id.select_movie_title) != null && view(R.id.list) == null);
        }
    }

    @Test
    public void movieScreenOpensForAGenreAndRunsTheAdStep() throws Exception {
        // Opening drama first puts the list screen on the back stack, so Back from the movie
        // screen added here returns to that list.
        press(view(R.id.drama));
        Bundle bundle = new Bundle();
        bundle.putString(C.BUNDLE_KEY_GENRE, C.GENRE_DRAMA);
        activity.setFragment(MovieFragment.class, bundle, true);
        idle(0);
        TextView title = (TextView) view(R.id.movie_title);
        assertEquals(activity.getString(R.string.movie_title), title.getText().toString());
        assertEquals("fonts/bold.ttf", font(title));
        assertEquals(R.drawable.ui04_drama_03, drawableId((ImageView) view(R.id.imageView)));
        assertEquals(0, ((ProgressBar) view(R.id.movie_progress_bar)).getProgress());
        assertTrue(view(R.id.play_pause_btn).isEnabled());
        adStep();
        back();
        assertTrue(view(R.id.list) != null && view(R.id.movie_title) == null);
    }

    @Test
    public void recordAClipStopsByItselfOrAtASecondPress() throws Exception {
        press(view(R.id.epic));
        View rec = row(1).findViewById(R.id.rec_btn);
        speak(clip(1), rec);
        assertTrue(rec.isEnabled());
        // While row 1 records, the other rows cannot start recording; its own button stays enabled
        // so a second press can stop it.
        assertFalse(row(0).findViewById(R.id.rec_btn).isEnabled() || row(3).findViewById(R.id.rec_btn).isEnabled());
        idle(1000);
        assertTrue(progress(1).getProgress() > 0);
        idle(2000);
        // The 200 silent samples before the first loud one are dropped, so the file holds bytes
        // 400 to 8400 of the signal.
        assertArrayEquals(Arrays.copyOfRange(clip(1), 400, 8400), recorded(1));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_btn).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_btn).getVisibility());
        assertTrue(row(0).findViewById(R.id.rec_btn).isEnabled());

        speak(clip(2), rec);
        idle(500);
        // speak already waited until all 8400 bytes were read, so stopping early still leaves the
        // whole second clip, which replaces the first in 1.wav.
        press(rec);
        assertArrayEquals(Arrays.copyOfRange(clip(2), 400, 8400), recorded(1));
        assertTrue(row(3).findViewById(R.id.rec_btn).isEnabled());
    }

    /** A device where no recorder configuration initializes, as when the microphone is refused. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // AudioRecord.getMinBufferSize turns a zero from this native query into an error
            // value, so no recorder can be built.
            return 0;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void recordingWithoutAMicrophoneLoadsNoClip() {
        press(view(R.id.drama));
        press(row(0).findViewById(R.id.rec_btn));
        idle(3000);
        // With no microphone no clip is loaded, so no play button appears, and the other rows can
        // record again.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_btn).getVisibility());
        assertTrue(row(1).findViewById(R.id.rec_btn).isEnabled());
    }

    @Test
    public void playAClip() throws Exception {
        press(view(R.id.horror));
        record(2);
        press(row(2).findViewById(R.id.play_btn));
        waitFor(1);
        // Only row 2 was recorded, so the single played clip decodes to 2.
        assertEquals(2, (int) played.get(0));
        idle(1000);
        assertTrue(progress(2).getProgress() > 0);
    }

    private void recordAll() throws InterruptedException {
        press(view(R.id.epic));
        // The row count stays 4 while any row still lacks a clip.
        for (int row = 0; row < 4; row++) {
            assertEquals(4, ((LinearLayout) view(R.id.list)).getChildCount());
            record(row);
        }
    }

    @Test
    public void makeAppearsOnceEveryRowHoldsAClip() throws Exception {
        recordAll();
        assertEquals(5, ((LinearLayout) view(R.id.list)).getChildCount());
        // Recording a row again once all hold clips does not add a second extra row.
        record(0);
        assertEquals(5, ((LinearLayout) view(R.id.list)).getChildCount());
        press(row(4));
        assertEquals(R.drawable.ui04_action_03, drawableId((ImageView) view(R.id.imageView)));
        adStep();
    }

    @Test
    public void theMovieFiresEachClipAtItsMoments() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are kept in creation order, so players.get(run) is the player made for that run;
        // the trailer gets a 70000 ms duration and no preparation delay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.trailer1_eng),
                new ShadowMediaPlayer.MediaInfo(70000, 0));
        recordAll();
        press(row(4));
        ProgressBar bar = (ProgressBar) view(R.id.movie_progress_bar);
        View play = view(R.id.play_pause_btn);
        adStep();
        for (int run = 0; run < 2; run++) {
            press(play);
            // At 24900 ms of looper time no clip has fired yet; the real sleep lets any playback
            // thread already started reach the listener before counting.
            idle(24900);
            Thread.sleep(100);
            assertEquals(7 * run, played.size());
            assertTrue(bar.getProgress() >= 24800);
            idle(200);
            // Within 200 ms more the first clip, row 1's, reaches the speaker.
            waitFor(7 * run + 1);
            assertEquals(1, (int) played.get(7 * run));
            idle(41000);
            waitFor(7 * run + 7);
            // Clips play on threads of their own and may arrive out of order, so the seven slots
            // of a run are sorted before comparing.
            List<Integer> slots = new ArrayList<>(played.subList(7 * run, 7 * run + 7));
            Collections.sort(slots);
            assertEquals(Arrays.asList(0, 0, 1, 1, 2, 2, 3), slots);
            // Pressing again stops the movie, puts the bar back to 0 and releases that run's
            // player; the second run checks the same moments with a new player.
            press(play);
            assertEquals(0, bar.getProgress());
            assertEquals(ShadowMediaPlayer.State.END, players.get(run).getState());
        }
        // A third run is started and left playing when Back is pressed.
        press(play);
        // As on a device, the released player will throw when it is asked for its position.
        players.get(2).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        idle(1000);
        back();
        idle(200);
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
        // Gives any thread of the movie screen up to about 1 s to finish after Back before
        // checking that none is left.
        for (int i = 0; i < 100 && sampleThreadRuns(); i++) Thread.sleep(10);
        assertFalse(sampleThreadRuns());
    }

    private static boolean sampleThreadRuns() {
        // A frame whose class name starts with MovieFragment's name plus $ belongs to one of its
        // nested or anonymous classes.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(MovieFragment.class.getName() + "$")));
    }

    @Test
    public void recordingAfterBackStillHearsTheMicrophone() throws Exception {
        press(view(R.id.drama));
        back();
        press(view(R.id.drama));
        // Leaving and reopening a record screen must not stop the next recording from hearing the
        // whole signal.
        record(0);
        assertArrayEquals(Arrays.copyOfRange(clip(0), 400, 8400), recorded(0));
    }
}
