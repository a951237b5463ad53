/*
 * Launches the app once and checks what MainActivity sets up: it runs from the launcher's MAIN
 * intent, registers itself as the instance, creates the tmp and Library folders, and has a store
 * that can take payments.
 */
package jp.galvoza.greenplanet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentStartsMainActivityWithItsFoldersAndStore() {
        ActivityController<MainActivity> controller = App.launch();
        MainActivity activity = controller.get();

        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertSame(activity, MainActivity.getInstance());
        assertTrue(new File(activity.getFilesDir(), "tmp").isDirectory());
        assertTrue(new File(activity.getFilesDir(), "Library").isDirectory());
        // Needs the billing build; otherwise getStoreManager() is null.
        assertTrue(activity.getStoreManager().canMakePayments());
    }
}
