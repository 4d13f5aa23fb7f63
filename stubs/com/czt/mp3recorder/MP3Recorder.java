// Stand-in for the czt MP3Recorder library (audio recording is a device, not available here): writes a silent MP3 lasting as long as the recording.
package com.czt.mp3recorder;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Frames are MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono: 104 bytes each, 1152 samples (about 26 ms), all-zero audio. */
public class MP3Recorder {
    private static final byte[] ID3_HEADER = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0};
    private static final byte[] FRAME = new byte[104];
    private static final double FRAME_MS = 1152 * 1000.0 / 44100;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x10;
        FRAME[3] = (byte) 0xC4;
    }

    private final File file;
    private boolean recording;
    private long startedAt;

    public MP3Recorder(File file) {
        this.file = file;
    }

    /** Creates the file with an ID3 header and one silent frame. */
    public void start() throws IOException {
        if (recording) {
            return;
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(ID3_HEADER);
            out.write(FRAME);
        } finally {
            out.close();
        }
        startedAt = SystemClock.elapsedRealtime();
        recording = true;
    }

    /** Appends silent frames for the time recorded. */
    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        long frames = (long) ((SystemClock.elapsedRealtime() - startedAt) / FRAME_MS);
        try {
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                for (long i = 1; i < frames; i++) {
                    out.write(FRAME);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w("MP3Recorder", "could not finish " + file, e);
        }
    }
}
