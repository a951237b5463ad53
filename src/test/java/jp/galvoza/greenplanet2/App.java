/*
 * Test helper that launches MainActivity the way a device does. It registers the given
 * PlayBillingStandIn as the service Robolectric returns when the app binds Play's billing intent,
 * then builds the activity from the package's launcher intent and steps it through its lifecycle.
 * The listener is installed after create has made the StoreManager and before start runs.
 */
package jp.galvoza.greenplanet2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;

import jp.galvoza.os.iab.StoreManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does: Google Play's billing stand-in bound, MainActivity from the
 * launcher intent. The game side sets the store's listener once MainActivity is created.
 */
public final class App {
    public static PlayBillingStandIn billing;

    public static ActivityController<MainActivity> launch() {
        return launch(new PlayBillingStandIn(RuntimeEnvironment.getApplication()), null);
    }

    public static ActivityController<MainActivity> launch(PlayBillingStandIn play, StoreManager.Listener listener) {
        Application app = RuntimeEnvironment.getApplication();
        billing = play;
        // Robolectric answers a bindService with play only when the app's intent matches this
        // action and package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).create();
        // getStoreManager() is null when the build disables billing, so this line needs the
        // billing build; launch() passes a null listener.
        controller.get().getStoreManager().setListener(listener);
        return controller.start().postCreate(null).resume().visible();
    }
}
