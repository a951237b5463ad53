/*
 * Builds one shared ACTION_SEND intent across calls, then launches the system share flow with it.
 * prepare must come first to create a fresh intent. Each add sets the MIME type and an extra, so
 * the last item added decides the type. post starts the activity for a result without clearing the
 * intent.
 */
package jp.galvoza.greenplanet2;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class SNSIntent {
    public static final int ItemTypeText = 0;
    public static final int ItemTypeImage = 1;
    public static final int ItemTypeVideo = 2;

    private static final String FileProviderAuthority = "jp.galvoza.greenplanet2.fileprovider";
    private static Intent _intent = null;

    static public void prepare() {
        _intent = new Intent();
        _intent.setAction(Intent.ACTION_SEND);
    }

    /**
     * Returns false before prepare is called or for an unknown type. An image and a video both use
     * EXTRA_STREAM, so whichever is added later replaces the other.
     */
    static public boolean add(int type, String stringData) {
        if ( _intent == null )
            return false;

        switch ( type ) {
        case ItemTypeText:
            appendText( stringData );
            break;

        case ItemTypeImage:
            appendImage( stringData );
            break;

        case ItemTypeVideo:
            appendVideo( stringData );
            break;

        default:
            return false;
        }
        return true;
    }

    static public boolean post(int requestCode) {
        if ( _intent == null )
            return false;

        MainActivity.getInstance().startActivityForResult(_intent, requestCode);
        return true;
    }

    static private void appendText(String text) {
        _intent.setType("text/plain");
        _intent.putExtra(Intent.EXTRA_TEXT, text);
    }

    static private void appendImage( String imageFilePath ) {
        File fp = new File( imageFilePath );
        // getUriForFile throws IllegalArgumentException if the file isn't under a path configured
        // for this authority. The read-grant flag lets the receiving app open the content URI.
        Uri uri = FileProvider.getUriForFile(MainActivity.getInstance(), FileProviderAuthority, fp);
        _intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        _intent.setType("image/*");
        _intent.putExtra(Intent.EXTRA_STREAM, uri);
    }

    static private void appendVideo( String videoFilePath ) {
        File fp = new File(videoFilePath);
        Uri uri = FileProvider.getUriForFile(MainActivity.getInstance(), FileProviderAuthority, fp);
        _intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        _intent.setType("video/*");
        _intent.putExtra(Intent.EXTRA_STREAM, uri);
    }
}
