/*
 * Exercises MovieTexture against Robolectric's media player. Setup writes a zero-filled 64-byte
 * file and makes every player report a 3000 ms duration and a 640 x 360 video. Tests advance
 * simulated time on the main looper and call onFrameAvailable directly. They check that loading
 * fills the rectangle, that with no frame after 500 ms playback starts and then pauses on the
 * first frame, and that updateFrame and bind succeed only once a frame has arrived.
 */
package jp.galvoza.greenplanet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MovieTextureTest {
    private String video;
    /**
     * Filled by loadFromFile with the video's size, 0,0 to width,height.
     */
    private final Rect rect = new Rect();
    /**
     * The 4 x 4 matrix buffer updateFrame writes.
     */
    private final float[] mtx = new float[16];

    @Before
    public void launch() throws IOException {
        MainActivity activity = App.launch().get();
        File file = new File(activity.getFilesDir(), "intro.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        video = file.getPath();
        // The device's decoder: a 3 s video of 640 x 360.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // The shadow's size fields aren't settable through its API, so they are set by
            // reflection as each player is created.
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
    }

    private static void waitFor(long millis) {
        // Runs main-looper tasks due within millis of simulated time; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadsPlaysAndUnloadsAVideo() {
        MovieTexture movie = new MovieTexture();
        assertTrue(movie.loadFromFile(video, rect));
        assertTrue(movie.isOpen());
        assertEquals(new Rect(0, 0, 640, 360), rect);
        // Before any frame there is nothing to draw, so both report false.
        assertFalse(movie.updateFrame(mtx));
        assertFalse(movie.bind(0));

        // No frame within 500 ms: it plays until the first frame, then pauses on it.
        waitFor(500);
        assertTrue(movie.isPlaying());
        // The test only checks the callback's effect, so no surface texture is passed.
        movie.onFrameAvailable(null);
        assertFalse(movie.isPlaying());
        assertTrue(movie.updateFrame(mtx));
        assertTrue(movie.bind(0));

        movie.play();
        assertTrue(movie.isPlaying());
        movie.stop();
        assertFalse(movie.isPlaying());
        movie.unload();
        assertFalse(movie.isOpen());
    }

    @Test
    public void autoPlayOnlyWithoutAFrameAndPlayDuringItKeepsPlaying() {
        MovieTexture early = new MovieTexture();
        early.loadFromFile(video, rect);
        // A frame arriving before the 500 ms mark stops the automatic start.
        early.onFrameAvailable(null);
        waitFor(500);
        assertFalse(early.isPlaying());
        early.unload();

        MovieTexture played = new MovieTexture();
        played.loadFromFile(video, rect);
        waitFor(500);
        // An explicit play during the automatic start keeps the first frame from pausing it.
        played.play();
        played.onFrameAvailable(null);
        assertTrue(played.isPlaying());
    }

    @Test
    public void aFileThatCannotBeOpenedFailsToLoad() {
        MovieTexture movie = new MovieTexture();
        // The path doesn't exist, so the load fails and nothing stays open.
        assertFalse(movie.loadFromFile(video + ".missing", rect));
        assertFalse(movie.isOpen());
    }
}
