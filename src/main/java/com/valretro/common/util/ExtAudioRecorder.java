/*
 * Records microphone audio to the path given by setOutputFile, in MediaRecorder's call order:
 * setOutputFile, prepare, start, stop, release. In compressed mode every step is passed to a
 * MediaRecorder writing AMR-NB. Otherwise start launches a writer thread that copies PCM from
 * AudioRecord into a RandomAccessFile while recording is true. stop clears the flag, stops capture
 * and joins that thread, so the WAV header holds its final size once stop returns.
 */
package com.valretro.common.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Recorder with MediaRecorder's lifecycle (setOutputFile, prepare, start, stop, release).
 * Uncompressed, it records 16 kHz 16-bit mono PCM through AudioRecord into a WAV file; compressed,
 * it hands on to MediaRecorder with AMR-NB.
 */
public class ExtAudioRecorder {
    private static final int RATE = 16000;

    private final boolean compressed;
    private MediaRecorder mediaRecorder;
    private AudioRecord audioRecord;
    private int bufferSize;
    private String output;
    private Thread writer;
    /**
     * Volatile because start and stop set it on the caller's thread while the writer thread polls
     * it.
     */
    private volatile boolean recording = false;

    private ExtAudioRecorder(boolean compressed) {
        this.compressed = compressed;
    }

    /**
     * Each call returns a new recorder; no instance is shared.
     */
    public static ExtAudioRecorder getInstanse(boolean compressed) {
        return new ExtAudioRecorder(compressed);
    }

    public void setOutputFile(String path) {
        this.output = path;
    }

    /**
     * Must follow setOutputFile, since both branches use output; a MediaRecorder prepare failure
     * is only printed.
     */
    public void prepare() {
        if (compressed) {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(output);
            try {
                mediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // At least a fifth of a second of samples per read.
            bufferSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE * 2 / 5);
            // bufferSize is in bytes; RATE * 2 / 5 = 6400 bytes is 3200 two-byte samples, 0.2 s at
            // 16 kHz, and is used when it exceeds the platform minimum.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
    }

    public void start() {
        if (compressed) {
            mediaRecorder.start();
            return;
        }
        // Set before the writer starts, so its loop cannot see false and exit at once.
        recording = true;
        audioRecord.startRecording();
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                // The header is written first with size 0 and rewritten with the real size at the end.
                try (RandomAccessFile file = new RandomAccessFile(output, "rw")) {
                    // Truncates any earlier recording at the same path before the placeholder
                    // header is written.
                    file.setLength(0);
                    file.write(wavHeader(0));
                    byte[] buffer = new byte[bufferSize];
                    int total = 0;
                    while (recording) {
                        // Negative return values are error codes; they are skipped and the loop
                        // keeps polling until recording turns false.
                        int n = audioRecord.read(buffer, 0, buffer.length);
                        if (n > 0) {
                            file.write(buffer, 0, n);
                            total += n;
                        }
                    }
                    file.seek(0);
                    file.write(wavHeader(total));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A file that could not be written whole is removed, so no caller sends it.
                    new File(output).delete();
                }
            }
        });
        writer.start();
    }

    public void stop() {
        if (compressed) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Thrown when nothing was recorded yet.
                e.printStackTrace();
            }
            return;
        }
        // Guards against stop without start, or a second stop, when there is no writer to join.
        if (!recording) return;
        recording = false;
        // Stopping capture lets a blocked read return so the writer can leave its loop, and join
        // then waits for the final header.
        audioRecord.stop();
        try {
            writer.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        // Nulling each field makes a second release a no-op.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * 44-byte PCM WAV header, little-endian: format 1 (PCM), one channel, RATE samples/s, RATE * 2
     * = 32000 bytes/s, 2-byte frames of 16 bits. The RIFF size counts everything after the first 8
     * bytes, so 1 s of audio (32000 data bytes) gives 32036.
     */
    private static byte[] wavHeader(int dataLength) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataLength);
        return b.array();
    }
}
