/*
 * Decodes a video file with MediaPlayer into an external OpenGL ES texture through a
 * SurfaceTexture, so the renderer can sample it. loadFromFile creates the texture, SurfaceTexture
 * and player, and prepares the player at the start of the video. If no frame has arrived half a
 * second later, it briefly starts playback until onFrameAvailable delivers the first frame, then
 * pauses it. On the render side, updateFrame latches the newest frame and its transform matrix,
 * and bind succeeds only once a frame has been latched. _sync guards state shared by the frame
 * callback, the delayed runnable and the GL-side calls.
 */
package jp.galvoza.greenplanet2;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class MovieTexture
    implements SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener {

    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    /**
     * Delay before the fallback playback that fetches a first frame.
     */
    private static final int FRAME_UPDATE_TIMEOUT_MILLISECONDS = 500;

    private final Object _sync = new Object();
    private SurfaceTexture _surfaceTexture;
    private MediaPlayer _mediaPlayer;
    private int _texName = 0;
    private float[] _mtx = new float[16];
    private boolean _frameUpdated = false;      // 1度以上フレーム更新されたか

    /**
     * Set by each onFrameAvailable and cleared by updateFrame, so it marks a frame not yet latched
     * into the texture.
     */
    private boolean _frameAvailableReceived = false;
    private boolean _completionReceived = false;

    /**
     * Bound to the Looper of the constructing thread, so MovieTexture must be constructed on a
     * thread that has one; the fallback runnable runs there.
     */
    private final Handler _delayedHandler = new Handler();
    /**
     * Counts frames delivered since the last load; if it is still zero when the timeout fires, the
     * fallback playback starts.
     */
    private long _frameAvailableReceiveCount = 0;
    private boolean _preparedReceived = false;
    /**
     * True while playback was started only to obtain the first frame. onFrameAvailable pauses the
     * player and clears it, or play clears it to keep playing.
     */
    private boolean _dealAutoPlaying = false;

    public MovieTexture() {
        Matrix.setIdentityM(_mtx, 0);
    }

    /**
     * Needs a current GL context, because it generates and binds the texture. It fills rect with
     * the video size, and returns false if opening or preparing fails. The flags below are reset
     * so state from an earlier load doesn't carry into this one.
     */
    public boolean loadFromFile( final String filepath, final Rect rect ) {
        Log.i("Java", "openFromFile");

        int [] texture = new int[1];
        GLES30.glGenTextures(1, texture, 0);
        _texName = texture[0];
        GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, _texName);
        Matrix.setIdentityM(_mtx, 0);

        _frameAvailableReceived = false;
        _frameUpdated = false;
        _completionReceived = false;
        _frameAvailableReceiveCount = 0;
        _preparedReceived = false;
        _dealAutoPlaying = false;
        FileInputStream fis = null;
        Surface surface = null;
        try {
            fis = new FileInputStream(filepath);
            FileDescriptor fd = fis.getFD();
            _surfaceTexture = new SurfaceTexture(_texName);
            _surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(_surfaceTexture);

            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setDataSource(fd);
            _mediaPlayer.setSurface(surface);

            _mediaPlayer.setLooping(false);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnPreparedListener( this);
            // prepare() returns only when the player is ready, so the video size can be read on
            // the next line.
            _mediaPlayer.prepare();

            rect.set(0, 0, _mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
            _surfaceTexture.getTransformMatrix(_mtx);

            _mediaPlayer.seekTo(0);
            // フレームが届かない場合は一旦再生して最初のフレームを得る
            _delayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ( _mediaPlayer == null ) return;
                    // Auto-play happens only when the player reported prepared and no frame has
                    // come yet; a player that already delivered a frame after the seek stays
                    // paused.
                    if ( _preparedReceived && 0 >= _frameAvailableReceiveCount ) {
                        synchronized (_sync) {
                            _dealAutoPlaying = true;
                            _mediaPlayer.start();
                        }
                    }
                }
            }, FRAME_UPDATE_TIMEOUT_MILLISECONDS);
            surface.release();

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Release what this call created, so a failed load leaves nothing open.
            if ( surface != null ) {
                surface.release();
                _surfaceTexture.release();
                _surfaceTexture = null;
                if ( _mediaPlayer != null ) {
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                }
            }
        }
        finally {
            if ( fis != null ) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Call on the GL thread that owns the texture. Pending callbacks are removed first so the
     * fallback runnable can't start a player that is being released.
     */
    public void unload() {
        _delayedHandler.removeCallbacksAndMessages(null);
        synchronized (_sync) {
            if (_texName != 0) {
                int [] texture = new int[1];
                texture[0] = _texName;
                GLES30.glDeleteTextures(1, texture, 0);
                _texName = 0;
            }

            if (_mediaPlayer != null) {
                _mediaPlayer.stop();
                _mediaPlayer.release();
                _mediaPlayer = null;
            }

            if ( _surfaceTexture != null ) {
                _surfaceTexture.release();
                _surfaceTexture = null;
            }

            _frameUpdated = false;
            _completionReceived = false;
        }
    }

    public void play() {
        if ( _mediaPlayer == null ) {
            return;
        }
        // If the fallback playback is still waiting for its first frame, the player is already
        // running; clearing the flag stops onFrameAvailable from pausing it, so playback just
        // continues.
        if ( _dealAutoPlaying ) {
            synchronized (_sync) {
                _dealAutoPlaying = false;
            }
            return;
        }

        if ( !_mediaPlayer.isPlaying() ) {
            _mediaPlayer.start();
        }
    }
    public void stop() {
        if ( _mediaPlayer == null ) return;
        if ( _mediaPlayer.isPlaying() ) {
            _mediaPlayer.pause();
        }
    }

    public boolean isOpen() {
        return ( _mediaPlayer != null );
    }

    public boolean isPlaying() {
        if ( _mediaPlayer == null )
            return false;
        return _mediaPlayer.isPlaying();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (_sync) {
            _frameAvailableReceived = true;
            _frameAvailableReceiveCount ++; // カウントを取ります

            // The first frame from the fallback playback has arrived, so the player is paused to
            // leave that frame showing as a still.
            if ( _dealAutoPlaying ) {
                _dealAutoPlaying = false;
                _mediaPlayer.pause();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        _completionReceived = true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        _preparedReceived = true;
    }

    /**
     * Call on the GL thread, since updateTexImage latches the newest frame into the texture. mtx
     * needs at least 16 elements and receives the texture transform, or the identity before any
     * load. The result tells whether any frame has been latched since the last load, not whether
     * this call got a new one.
     */
    public boolean updateFrame( float [] mtx )
    {
        synchronized( _sync )
        {
            if ( _surfaceTexture != null ) {
                _surfaceTexture.updateTexImage();
                _surfaceTexture.getTransformMatrix(_mtx);
            }
            for (int i=0; i < _mtx.length; i++) {
                mtx[i] = _mtx[i];
            }

            // フレームが更新された
            if ( _frameAvailableReceived ) {
                _frameUpdated = true;
            }
            _frameAvailableReceived = false;
        }
        return _frameUpdated;
    }

    /**
     * channel is an offset from GL_TEXTURE0. Nothing is bound until updateFrame has latched a
     * frame, and the false result lets callers skip drawing an empty texture.
     */
    public boolean bind( int channel )
    {
        if ( ! _frameUpdated ) {
            // 1度も更新が起きていないならfalseを返す
            return false;
        }
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + channel);
        GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES, _texName);
        return true;
    }

    // 以下、何もしない。
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
    }
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        return true;
    }
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }
}
