/*
 * Checks two static helpers of AudioRecorder without any screen: gateAndTrim, which drops leading
 * 16-bit frames up to the first one louder than a gate or else to the loudest, and saveToWav,
 * which writes a 44-byte mono PCM header before the samples.
 */
package com.wa.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    @Test
    public void gateAndTrimStartsAtTheFirstFrameOverTheGateElseAtTheLoudest() {
        // 16-bit little-endian samples 0, 10, 512, -600, 5.
        byte[] wav = {0, 0, 10, 0, 0, 0x02, (byte) 0xA8, (byte) 0xFD, 5, 0};
        // With gate 500 the first frame over it is 512 at byte 4; with gate 5000 none passes, so
        // output starts at the loudest frame, -600 at byte 6.
        assertArrayEquals(new byte[]{0, 0x02, (byte) 0xA8, (byte) 0xFD, 5, 0}, AudioRecorder.gateAndTrim(wav, 500));
        assertArrayEquals(new byte[]{(byte) 0xA8, (byte) 0xFD, 5, 0}, AudioRecorder.gateAndTrim(wav, 5000));
        // A single byte holds no whole frame and comes back as it was; an empty input stays empty.
        assertArrayEquals(new byte[]{9}, AudioRecorder.gateAndTrim(new byte[]{9}, 500));
        assertEquals(0, AudioRecorder.gateAndTrim(new byte[0], 500).length);
    }

    @Test
    public void saveToWavWritesAHeaderThenTheSamples() throws Exception {
        File file = File.createTempFile("clip", ".wav");
        // Six sample bytes at 22050 Hz give a 44 + 6 = 50-byte file and 22050 * 2 = 44100 bytes
        // per second, with the last sample byte at offset 49.
        AudioRecorder.saveToWav(new byte[]{1, 2, 3, 4, 5, 6}, file.getPath(), 22050);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(50, wav.limit());
        assertEquals(0x46464952, wav.getInt(0)); // "RIFF"
        assertEquals(0x45564157, wav.getInt(8)); // "WAVE"
        assertEquals(1, wav.getShort(20)); // PCM
        assertEquals(1, wav.getShort(22)); // mono
        assertEquals(22050, wav.getInt(24));
        assertEquals(44100, wav.getInt(28)); // bytes per second
        assertEquals(2, wav.getShort(32)); // bytes per frame
        assertEquals(16, wav.getShort(34));
        assertEquals(0x61746164, wav.getInt(36)); // "data"
        assertEquals(6, wav.getInt(40));
        assertEquals(6, wav.get(49));
    }
}
