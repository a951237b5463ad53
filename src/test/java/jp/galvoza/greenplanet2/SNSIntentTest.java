/*
 * Checks SNSIntent's share flow: prepare starts an ACTION_SEND intent, add puts text or a file
 * into it and sets the MIME type from the item's type, and post sends it for a result with the
 * given request code. The test reads the sent intent back from the activity's shadow. Files go out
 * as FileProvider content URIs under the app's files folder with read permission granted. Calls
 * before any prepare, or with an unknown item type, return false.
 */
package jp.galvoza.greenplanet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SNSIntentTest {
    /**
     * URI prefix FileProvider gives the files folder; a file's path relative to getFilesDir()
     * follows it.
     */
    private static final String Provider = "content://jp.galvoza.greenplanet2.fileprovider/files/";

    private MainActivity activity;

    @Before
    public void launch() {
        // Each test has its own files folder; FileProvider caches the first one it saw.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = App.launch().get();
    }

    /**
     * Posts, asserts the send left as an ACTION_SEND started for a result with this request code,
     * and returns its intent for further checks.
     */
    private Intent posted(int requestCode) {
        assertTrue(SNSIntent.post(requestCode));
        IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, sent.requestCode);
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        return sent.intent;
    }

    @Test
    public void postSendsTextAndImageForResult() {
        SNSIntent.prepare();
        assertTrue(SNSIntent.add(SNSIntent.ItemTypeText, "My planet"));
        // The file needn't exist; the URI is built from the path alone.
        assertTrue(SNSIntent.add(SNSIntent.ItemTypeImage, new File(activity.getFilesDir(), "Library/shot.png").getPath()));

        Intent sent = posted(12);
        assertEquals("My planet", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse(Provider + "Library/shot.png"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("image/*", sent.getType());
    }

    @Test
    public void theLastItemAddedDecidesTheType() {
        SNSIntent.prepare();
        SNSIntent.add(SNSIntent.ItemTypeVideo, new File(activity.getFilesDir(), "Library/play.mp4").getPath());
        Intent sent = posted(3);
        assertEquals("video/*", sent.getType());
        assertEquals(Uri.parse(Provider + "Library/play.mp4"), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        SNSIntent.add(SNSIntent.ItemTypeText, "Watch this");
        assertEquals("text/plain", posted(4).getType());
    }

    @Test
    public void callsBeforePrepareAndUnknownTypesAnswerFalse() {
        // As at a fresh start of the process: nothing prepared yet.
        ReflectionHelpers.setStaticField(SNSIntent.class, "_intent", null);
        // With no prepared intent, both answer false and no activity is started.
        assertFalse(SNSIntent.add(SNSIntent.ItemTypeText, "early"));
        assertFalse(SNSIntent.post(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        SNSIntent.prepare();
        // 7 is no item type, so add refuses it even after prepare.
        assertFalse(SNSIntent.add(7, "what"));
    }

    @Test
    public void fileOutsideTheProviderPathsThrows() {
        SNSIntent.prepare();
        // The cache folder lies outside the provider's paths, so FileProvider throws
        // IllegalArgumentException and add lets it through.
        assertThrows(IllegalArgumentException.class,
                () -> SNSIntent.add(SNSIntent.ItemTypeImage, new File(activity.getCacheDir(), "shot.png").getPath()));
    }
}
