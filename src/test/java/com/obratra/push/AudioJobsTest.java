package com.obratra.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obratra.AppDriver;
import com.obratra.R;
import com.obratra.app.comp.AudioDialog;
import com.obratra.app.util.AudioService;
import com.obratra.im.main.MainActivity;
import com.obratra.server.StandInServer;
import com.valretro.common.download.DownloadListener;
import com.valretro.common.download.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Objects;
import java.util.stream.LongStream;

/**
 * Voice: recorded by holding the button of the recording dialog (chat and feedback record the same way), uploaded,
 * and played back from the server; Robolectric's AudioRecord and MediaPlayer stand in for the device's. And the
 * download helper over Android's download manager.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {

    /**
     * Shadow sources are static, so they are set again before every test.
     */
    @Before
    public void device() {
        // The microphone delivers 16 kHz 16-bit samples in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // At 16 000 samples of 2 bytes each the microphone yields 32 bytes per
                    // millisecond, so a read of 3200 bytes blocks 100 ms; the recording's length
                    // therefore follows the real hold time.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    // An interrupted read reports no bytes, which lets the recorder's thread stop
                    // without an exception.
                    return 0;
                }
                return sizeInBytes;
            }
        });
        // The decoder gives a WAV file's length from its size.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) ((file(source).length() - 44) / 32), 0));
    }

    /**
     * Robolectric's DataSource keeps the path in a private field, read here by reflection; any
     * reflection failure fails the test.
     */
    private static File file(DataSource source) {
        try {
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            return new File((String) path.get(source));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds the button down for the given time, then lets go. */
    private static void hold(View button, long millis) throws InterruptedException {
        // The down and up events are real touch dispatches, and the real sleep between them lets
        // the recorder thread capture audio meanwhile.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void aVoiceIsRecordedUploadedAndPlayedBackFromTheServer() throws Exception {
        MainActivity main = AppDriver.main("录音甲");
        // Slots for the local path, the server key and the duration in milliseconds, in that
        // order.
        Object[] recorded = new Object[3];
        new AudioDialog(main).show((local, key, duration) -> {
            recorded[0] = local;
            recorded[1] = key;
            recorded[2] = duration;
        });
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.audio_button) != null);
        hold(ShadowDialog.getLatestDialog().findViewById(R.id.audio_button), 900);
        // The key is set last by the callback, so once it is present the upload has finished.
        AppDriver.waitFor(() -> recorded[1] != null);
        StandInServer server = AppDriver.server();
        byte[] voice = Files.readAllBytes(new File((String) recorded[0]).toPath());
        assertArrayEquals(voice, server.file((String) recorded[1]));
        assertEquals("RIFF", new String(voice, 0, 4));
        // Held 900 ms, the WAV is about 28 800 bytes of samples plus the 44-byte header, giving
        // (28844 − 44) / 32 = 900 ms; more than 500 ms shows the hold was recorded.
        assertTrue(String.valueOf(recorded[2]), (Integer) recorded[2] > 500);

        // A feedback's voice plays in the dialog: fetched from the server, then played to the end.
        AudioService.playInDialog(main, AppDriver.url((String) recorded[1]));
        Dialog player = ShadowDialog.getLatestDialog();
        TextView play = player.findViewById(R.id.play);
        // The play button turns to the pause label only once the download finished and playback
        // started.
        AppDriver.waitFor(() -> "暂停".equals(play.getText().toString()));
        assertTrue(AudioService.isPlaying());
        // Idling the main looper for the duration plus 100 ms lets the shadow player reach
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((Integer) recorded[2] + 100));
        assertEquals("播放", play.getText().toString());
        assertTrue(!player.isShowing() && !AudioService.isPlaying());
    }

    @Test
    public void aPressTooShortKeepsTheDialogAndAVoiceTheServerLacksIsNotPlayed() throws Exception {
        MainActivity main = AppDriver.main("录音乙");
        boolean[] recorded = new boolean[1];
        new AudioDialog(main).show((local, key, duration) -> recorded[0] = true);
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.audio_button) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Under half a second is no voice: nothing is uploaded, and the user may press again.
        hold(dialog.findViewById(R.id.audio_button), 100);
        // Runs the release handling queued on the main looper before checking the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing() && !recorded[0]);

        AudioService.destory(); // a voice an earlier test played may still be going
        // No file with this key is on the server, so the download fails and a toast reports it.
        AudioService.playInDialog(main, AppDriver.url("audio/none.wav"));
        AppDriver.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!AudioService.isPlaying());
    }

    @Test
    public void theDownloadServiceFetchesAFileThroughTheDownloadManager() throws Exception {
        byte[] drawing = "施工图纸第一页".repeat(100).getBytes(StandardCharsets.UTF_8);
        AppDriver.server().putFile("docs/drawing-78.pdf", drawing);
        Application app = RuntimeEnvironment.getApplication();
        File target = new File(app.getFilesDir(), "drawing.pdf");
        boolean[] complete = new boolean[1];
        // The listener's progress callback is ignored; only completion is checked.
        new DownloadService(app).addTask(AppDriver.url("docs/drawing-78.pdf"),
                target.getPath(), new DownloadListener() {
                    @Override
                    public void onComplete() {
                        complete[0] = true;
                    }

                    @Override
                    public void onPercentChange(int percent) {
                    }
                });

        // Android's download manager fetches what the request asks for into the file it names.
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The id the manager gave the request is not exposed to the test, so the first few ids are
        // probed for the one request queued.
        ShadowDownloadManager.ShadowRequest request = shadowOf(LongStream.range(0, 4).mapToObj(manager::getRequest)
                .filter(Objects::nonNull).findFirst().get());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            // Fetches the request's URL and writes the bytes into the destination the request
            // names, as the real download manager would.
            Files.write(new File(request.getDestination().getPath()).toPath(), in.readAllBytes());
        }
        // Marking the request successful is what lets the download service see it as done and call
        // onComplete.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        AppDriver.waitFor(() -> complete[0]);
        assertArrayEquals(drawing, Files.readAllBytes(target.toPath()));
        // After completion the bytes are at the target, and the request's own destination file no
        // longer exists.
        assertTrue(!new File(request.getDestination().getPath()).exists());
    }
}
