/*
 * Keeps the running activity in a static field so game code can reach it and its store through
 * getInstance(), and creates the private files folders at start. When the build enables Google
 * billing, it owns a StoreManager for the activity's lifetime: activate in onCreate, deactivate in
 * onDestroy. Purchase-screen results are offered to the store first in onActivityResult.
 */
package jp.galvoza.greenplanet2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import jp.galvoza.os.iab.StoreManager;

/**
 * The program's start. The game's classes reach the app through getInstance().
 */
public class MainActivity extends Activity {

    /**
     * Null until the first onCreate; each later onCreate replaces it with the newer activity.
     */
    private static MainActivity _instance = null;
    /**
     * Stays null when the build disables billing, which is why onDestroy and onActivityResult test
     * for null.
     */
    private StoreManager _storeManager = null;

    public static MainActivity getInstance() {
        return _instance;
    }

    public StoreManager getStoreManager() {
        return _storeManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;

        // ScreenCapture writes into and lists these folders, and nothing else creates them.
        new File(getFilesDir(), "tmp").mkdirs();
        new File(getFilesDir(), "Library").mkdirs();

        if (BuildConfig.GOOGLE_IAB_ENABLE) {
            // The publisher's public key is not in the sources. With an empty key, signature
            // verification refuses every purchase ("missing data") until the real key is filled in.
            _storeManager = new StoreManager(this, "");
            _storeManager.activate();
        }
    }

    @Override
    protected void onDestroy() {
        if (_storeManager != null) {
            _storeManager.deactivate();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult answers true when the store took the result; any other result, or
        // every result when there is no store, goes to the default handling.
        if (_storeManager == null || !_storeManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
