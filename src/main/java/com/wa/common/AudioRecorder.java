/*
 * Records microphone audio into memory on a background thread, trims the quiet lead-in, writes a
 * WAV file and keeps the bytes for the caller. The shared instance picks a working recorder
 * configuration when it is created and again whenever the last recorder was released.
 * startRecording spawns a reader thread that loops until stopRecording clears isReading. The
 * thread then releases the recorder, gates and pads the data, saves it at the rate findAudioRecord
 * chose, and publishes it for stopRecordingAndGetResult.
 */
package com.wa.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AudioRecorder {
    public static final String LOG_TAG = AudioRecorder.class.getSimpleName();

    private static AudioRecorder ourInstance = new AudioRecorder();

    /**
     * Gate level in absolute 16-bit sample units; gateAndTrim cuts everything before the first
     * sample louder than this.
     */
    public static final int GATE_THRESHOLD = 500;

    public static final int BUF_SIZE = 4096;

    /**
     * Written by the caller's thread and polled by the reader thread's loop; volatile makes the
     * cleared flag visible so the loop ends.
     */
    private volatile boolean isReading = false;
    private Thread recordingThread;
    private AudioRecord audioRecord;
    /**
     * Set by the reader thread after the file is written; null until a recording completes.
     */
    private byte[] lastRecordedSample;
    /**
     * Rate of the configuration findAudioRecord last accepted; saveToWav writes it into the
     * header.
     */
    private int sampleRateRec;

    public static AudioRecorder getInstance() {
        return ourInstance;
    }

    private AudioRecorder() {
        audioRecord = findAudioRecord();
    }

    /**
     * Clears the reading flag and releases the current recorder; any exception, including the null
     * recorder left after a finished recording, is printed rather than thrown.
     */
    public void release()
    {
        try {
            stopRecording();
            audioRecord.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void startRecording(final String filename) {
        // The recording thread releases and nulls audioRecord when it finishes, and release()
        // leaves a released one, so each new recording searches again and refreshes sampleRateRec.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord = findAudioRecord();
        }

        try
        {
            // Still null when no configuration initializes; the thread then logs the error.
            if (audioRecord != null) audioRecord.startRecording();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        isReading = true;
        recordingThread = new Thread(new Runnable() {

            public void run() {

                if (audioRecord == null) {
                    Log.d(LOG_TAG, "error recording");
                } else {
                    Log.d(LOG_TAG, "recording to file " + filename + " started");
                    byte myBuffer[] = new byte[BUF_SIZE];
                    ByteArrayOutputStream oOut = new ByteArrayOutputStream();
                    int total;
                    while (isReading) {
                        total = 0;
                        try {
                            // A negative error code from read makes write throw; the empty catch
                            // drops that chunk and the loop keeps polling.
                            total = audioRecord.read(myBuffer, 0, BUF_SIZE);
                            oOut.write(myBuffer, 0, total);
                        } catch (Exception e) {
                        }
                    }
                    audioRecord.release();
                    audioRecord = null;
                    Log.d(LOG_TAG, "recording complete");
                    byte[] res = gateAndTrim(oOut.toByteArray(), GATE_THRESHOLD);
                    Log.d(LOG_TAG, "saving recorded data");
                    // Very short or empty results become 1024 zero bytes, 512 silent samples, so
                    // the saved file always has some data.
                    if (res.length < 1024) {
                        res = new byte[1024];
                        Arrays.fill(res, (byte)0);
                    }
                    saveToWav(res, filename, sampleRateRec);
                    // Assigned only after the file is saved, so a caller that joined this thread
                    // reads the new sample.
                    lastRecordedSample = res;
                    try {
                        oOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        recordingThread.start();
    }

    public byte[] getLastRecordedSample() {
        return lastRecordedSample;
    }

    public void stopRecording() {
        isReading = false;
    }

    /**
     * Joins the reader thread before reading the result; gives null if no recording was started or
     * the join is interrupted, and an earlier recording's bytes if the thread found no recorder.
     */
    public byte[] stopRecordingAndGetResult() {
        byte[] result = null;
        stopRecording();

        if (recordingThread != null) {
            try {
                recordingThread.join();
                result = lastRecordedSample;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Returns the tail of wav starting at the first two-byte frame whose magnitude exceeds
     * gateThreshold, or at the loudest frame if none does. A match at index 0 counts as none,
     * because 0 also means not found. An empty array gives an empty one, and a one-byte array
     * comes back whole.
     */
    public static byte[] gateAndTrim(byte[] wav, int gateThreshold) {
        int i;
        byte[] newArray;

        Log.d("Utils","trimming");

        int iThresFirst = 0;
        int max = 0;
        int iPeak = 0;

        // Steps two bytes at a time so any cut starts on a frame boundary; with an odd length the
        // last byte is never examined but stays in the tail.
        for (i=0;i<wav.length-1;i=i+2)
        {
            // The low byte as unsigned plus the signed high byte shifted up gives the signed
            // little-endian sample: bytes 0x10 and 0xFE give 16 + (-512) = -496, magnitude 496,
            // just under the default gate.
            int bSum=(wav[i] & 0xFF) + (wav[i + 1] << 8);
            if (bSum<0) {bSum*=-1;}

            if (bSum>max)
            {
                max=bSum;
                iPeak=i;
            }

            if (iThresFirst==0&&bSum>gateThreshold)
            {
                iThresFirst=i;
            }
        }

        if (iThresFirst!=0)
        {
            newArray = Arrays.copyOfRange(wav, iThresFirst, wav.length);
        } else
        {
            newArray = Arrays.copyOfRange(wav, iPeak, wav.length);
        }


        return newArray;
    }





    public static void saveToWav(byte[] wav, String filename, int sampleRate) {
        // The RIFF chunk holds the 36 header bytes after its size field, then the data. Each second
        // of 16-bit mono takes two bytes per sample.
        int riffSize = wav.length + 36;
        int byteRate = sampleRate * 2;
        // Forty-four header bytes, all multi-byte fields little-endian. For 1024 data bytes at
        // 44100 Hz, riffSize is 1060 and byteRate 88200.
        byte[] hdr = new byte[] {0x52, 0x49, 0x46, 0x46, (byte)(riffSize & 0xFF), (byte)((riffSize >> 8) & 0xFF),
                (byte)((riffSize >> 16) & 0xFF), (byte)((riffSize >> 24) & 0xFF), // размер RIFF подставим вручную
                0x57, 0x41, 0x56, 0x45,// "WAVE"
                0x66, 0x6d, 0x74, 0x20, // "fmt_"
                0x10, 00, 00, 00, // fmt chunk length 16

                01, 00, 01, 00, // 1 1 channel.

                (byte)(sampleRate & 0xFF), (byte)((sampleRate >> 8) & 0xFF),
                (byte)((sampleRate >> 16) & 0xFF), (byte)((sampleRate >> 24) & 0xFF), // sample rate
                (byte)(byteRate & 0xFF), (byte)((byteRate >> 8) & 0xFF),
                (byte)((byteRate >> 16) & 0xFF), (byte)((byteRate >> 24) & 0xFF), // byte rate
                2, 00, 16, 00, // 16 - определяет количество розрядов для записи значения одной амплитуды
                0x64, 0x61, 0x74, 0x61, // "data"
                (byte) (wav.length & 0xFF),
                (byte) ((wav.length >> 8) & 0xFF),
                (byte) ((wav.length >> 16) & 0xFF),
                (byte) ((wav.length >> 24) & 0xFF)};


        FileOutputStream fos = null;

        try {
            File file = new File(filename);
            // FileOutputStream truncates an existing file, so an older, longer recording under the
            // same name leaves no trailing bytes.
            if (!file.exists()) {
                file.createNewFile();
            }
            file.setWritable(true);
            fos = new FileOutputStream(file);

            // исходя из формата wav файла (хедера)
            fos.write(hdr);
            fos.write(wav);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // fos is still null when the file could not be opened; the resulting exception is
                // caught and printed here.
                fos.close();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries rates from highest to lowest and, for each, mono before stereo; the first recorder
     * that reaches STATE_INITIALIZED is returned and its rate stored in sampleRateRec. Rejected
     * recorders are released, exceptions from unsupported combinations are skipped, and null means
     * nothing worked.
     */
    private AudioRecord findAudioRecord() {
        for (int rate : new int[]{44100, 22050, 11025, 8000}) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                sampleRateRec = rate;
                                Log.d(LOG_TAG, "samplerate: " + sampleRateRec);
                                return recorder;
                            }
                            recorder.release();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }



}
