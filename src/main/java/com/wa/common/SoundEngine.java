package com.wa.common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide table of clips by slot. Each clip is 16-bit mono PCM, loaded from a WAV file as
 * AudioRecorder.saveToWav writes it, and played on its own AudioTrack so clips can overlap.
 */
public class SoundEngine {
    public static final String LOG_TAG = SoundEngine.class.getSimpleName();

    private static SoundEngine ourInstance = new SoundEngine();

    private final Map<Integer, Clip> clips = new ConcurrentHashMap<>();

    private static class Clip {
        final int sampleRate;
        final byte[] pcm;

        Clip(int sampleRate, byte[] pcm) {
            this.sampleRate = sampleRate;
            this.pcm = pcm;
        }
    }

    public static SoundEngine getInstance() {
        return ourInstance;
    }

    /**
     * Reads the file before it returns: the sample rate from byte 24, the samples after the 44-byte
     * header. A file that cannot be read leaves the slot as it was.
     */
    public void cLoadSound(int slot, String path) {
        File file = new File(path);
        byte[] wav = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(wav);
            int sampleRate = ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            clips.put(slot, new Clip(sampleRate, Arrays.copyOfRange(wav, 44, wav.length)));
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "cannot load " + path, e);
        }
    }

    public int cIsLoaded(int slot) {
        return clips.containsKey(slot) ? 1 : 0;
    }

    /**
     * Returns at once; the clip is written to a new AudioTrack on a thread of its own.
     */
    public void cStartSound(final int slot) {
        final Clip clip = clips.get(slot);
        if (clip == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int minSize = AudioTrack.getMinBufferSize(clip.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, clip.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, clip.pcm.length), AudioTrack.MODE_STREAM);
                try {
                    track.play();
                    track.write(clip.pcm, 0, clip.pcm.length);
                    track.stop();
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "cannot play slot " + slot, e);
                } finally {
                    track.release();
                }
            }
        }).start();
    }
}
