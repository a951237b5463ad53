/*
 * Exercises ScreenCapture's recording cycle in the app's files folder: start begins a clip of the
 * given size and name, each update encodes a frame, stop returns the finished clip's path in
 * Library, and cancel discards it. Setup makes an EGLContext current on the test thread, one whose
 * getGL returns null. Only one capture runs at a time, and isReady is false between start and stop
 * or cancel. getFileList and removeFiles deal only with the .mp4 files in Library.
 */
package jp.galvoza.greenplanet2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    private File files;

    @Before
    public void launch() {
        files = App.launch().get().getFilesDir();
        // The game's GL context is current on its thread.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext game = new EGLContext() {
            @Override
            public GL getGL() {
                return null;
            }
        };
        egl.eglMakeCurrent(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, game);
    }

    /**
     * Starts a 320 x 180 clip over the 0,0 to 1,1 rectangle, encodes the given number of frames,
     * stops, and returns the file's size in bytes.
     */
    private static long capture(ScreenCapture capture, String name, int frames) {
        assertTrue(capture.start(320, 180, name, 5, 0.0F, 0.0F, 1.0F, 1.0F));
        for (int i = 0; i < frames; i++) {
            capture.update();
        }
        return new File(capture.stop()).length();
    }

    @Test
    public void capturesFramesIntoTheLibrary() {
        ScreenCapture capture = new ScreenCapture();
        assertTrue(capture.start(320, 180, "clip", 5, 0.0F, 0.0F, 1.0F, 1.0F));
        // A running capture isn't ready, and a second start is refused while it runs.
        assertFalse(capture.isReady());
        assertFalse(capture.start(320, 180, "other", 5, 0.0F, 0.0F, 1.0F, 1.0F));
        capture.update();
        capture.update();

        String path = capture.stop();
        assertEquals(new File(files, "Library/clip.mp4").getPath(), path);
        assertTrue(new File(path).length() > 0);
        assertTrue(capture.isReady());
    }

    @Test
    public void theFileGrowsWithTheFramesEncoded() {
        ScreenCapture capture = new ScreenCapture();
        // Java evaluates the left operand first, so one ScreenCapture records "three" and then
        // "one", which also shows it can record again after stop; three frames must make a larger
        // file than one.
        assertTrue(capture(capture, "three", 3) > capture(capture, "one", 1));
    }

    @Test
    public void timeStartsWithTheFirstFrame() throws InterruptedException {
        ScreenCapture capture = new ScreenCapture();
        // -1 means no capture running; start sets 0 until the first update.
        assertEquals(-1.0F, capture.getTime(), 0.0F);
        capture.start(320, 180, "clip", 5, 0.0F, 0.0F, 1.0F, 1.0F);
        assertEquals(0.0F, capture.getTime(), 0.0F);
        capture.update();
        // 20 ms of wall-clock time after the first update, so the time must be at least 0.019 s,
        // with a margin for float rounding, and well under 5.
        Thread.sleep(20);
        float time = capture.getTime();
        assertTrue(time >= 0.019F && time < 5.0F);
        capture.stop();
        assertEquals(-1.0F, capture.getTime(), 0.0F);
    }

    @Test
    public void cancelLeavesNoFile() {
        ScreenCapture capture = new ScreenCapture();
        capture.start(320, 180, "clip", 5, 0.0F, 0.0F, 1.0F, 1.0F);
        capture.update();
        capture.cancel();

        // Neither the named clip nor tmp/capture.mp4 may remain after cancel.
        assertFalse(new File(files, "Library/clip.mp4").exists());
        assertFalse(new File(files, "tmp/capture.mp4").exists());
        assertTrue(capture.isReady());
    }

    @Test
    public void listsAndRemovesTheLibrarysMovies() throws IOException {
        File a = new File(files, "Library/a.mp4");
        File b = new File(files, "Library/b.mp4");
        // Only the two .mp4 files in Library may be listed: the .txt beside them and the .mp4 in
        // tmp must be skipped.
        for (File f : new File[] {a, b, new File(files, "Library/notes.txt"), new File(files, "tmp/c.mp4")}) {
            assertTrue(f.createNewFile());
        }
        ScreenCapture capture = new ScreenCapture();
        String[] list = capture.getFileList();
        // The list's order isn't fixed, so it is sorted before comparing; entries are absolute
        // paths.
        Arrays.sort(list);
        assertArrayEquals(new String[] {a.getAbsolutePath(), b.getAbsolutePath()}, list);

        // Returns how many files were removed: a.mp4 goes and gone.mp4 never existed, so 1.
        assertEquals(1, capture.removeFiles(new String[] {a.getPath(), new File(files, "Library/gone.mp4").getPath()}));
        assertFalse(a.exists());
        assertArrayEquals(new String[] {b.getAbsolutePath()}, capture.getFileList());
    }
}
