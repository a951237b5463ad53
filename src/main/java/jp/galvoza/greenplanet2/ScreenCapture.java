/*
 * Records a region of an OpenGL ES texture into an H.264 MP4 file and manages the saved
 * recordings. start sets up a MediaCodec encoder whose input Surface is wrapped in an EGL window
 * surface, plus a MediaMuxer writing to a temporary file. It also builds a textured full-screen
 * quad on whatever GL context is current. Each update temporarily makes the encoder surface
 * current with the caller's context, draws the selected uv region, and drains encoded output into
 * the muxer. stop drains to end of stream, releases GL, encoder and muxer, and copies the
 * temporary file into the Library folder unless the capture was cancelled.
 */
package jp.galvoza.greenplanet2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLExt;
import android.opengl.GLES30;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Date;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class ScreenCapture {

    /**
     * Size of the encoded video, also used as the viewport while drawing each frame.
     */
    private int _width;
    private int _height;
    /**
     * GL texture name supplied by the caller and sampled every frame; this class never deletes it.
     */
    private int _texture;
    /**
     * Holds u, v as an offset and u2, v2 as a scale; the vertex shader maps quad position p in
     * [-1,1] to (p*0.5+0.5)*zw+xy, so (0.25, 0, 0.5, 1) samples u from 0.25 to 0.75 across the
     * whole width.
     */
    private float[] _uvs = new float[4];
    /**
     * Incremented after every drain and never reset, including across captures.
     */
    private int _frame = 0;

    private int _vertexArray;
    private int _vertexBuffer;
    private int _sampler;
    private int _program;

    /**
     * Passes clip-space corners straight through and derives texture coordinates from them, so the
     * quad needs no separate uv attribute.
     */
    private static final String VshSource = "" +
            "#version 300 es\n" +
            "layout (location = 0) in lowp vec2 position;\n" +
            "uniform lowp vec4 uvs;\n" +
            "out lowp vec2 v_texcoord0;\n" +
            "void main() {\n" +
            "gl_Position = vec4(position, 0.0, 1.0);\n" +
            "v_texcoord0 = position * 0.5 + 0.5;\n" +
            "v_texcoord0 *= uvs.zw;\n" +
            "v_texcoord0 += uvs.xy;\n" +
            "}";

    /**
     * Copies the sampled texel unchanged, alpha included; drawFrame's blend state decides how that
     * alpha is used.
     */
    private static final String FshSource = "" +
            "#version 300 es\n" +
            "uniform lowp sampler2D texture0;\n" +
            "in lowp vec2 v_texcoord0;\n" +
            "layout (location = 0) out lowp vec4 frag_color0;\n" +
            "void main() {\n" +
            "frag_color0 = texture(texture0, v_texcoord0);\n" +
            "}";

    /**
     * True only between a successful start and the next stop; isReady, update and getTime all
     * check it.
     */
    private boolean _running = false;
    private boolean _cancelled = false;
    private String _filename;

    private MediaCodec _mediaCodec;
    private Surface _inputSurface;

    private MediaMuxer _mediaMuxer;
    /**
     * Stays -1 until the encoder reports its output format and a track is added; _muxerStarted
     * gates both sample writes and the muxer stop call.
     */
    private int _trackIndex = -1;
    private boolean _muxerStarted = false;

    private MediaCodec.BufferInfo _bufferInfo;
    private EGLDisplay _display = EGL10.EGL_NO_DISPLAY;
    private EGLSurface _surface = EGL10.EGL_NO_SURFACE;

    /**
     * Set on the first update after start, so getTime counts from the first drawn frame rather
     * than from start.
     */
    private Date _firstFrameDate = null;


    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * Bits per pixel per frame, used with FrameRate and the frame size to derive the encoder bit
     * rate.
     */
    private static final float Bpp = 0.125F;
    private static final int FrameRate = 30;
    private static final String MIME_TYPE = "video/avc";
    /**
     * Maximum wait for each dequeueOutputBuffer call, in microseconds.
     */
    private static final int TimeoutUsec = 10000;  // 10ms

    private static final String TemporaryFilename = "capture.mp4";
    /**
     * The temporary name is fixed, so each capture overwrites the previous temporary file.
     */
    private String pathForTemporaryFile()
    {
        File file = new File(MainActivity.getInstance().getFilesDir(), "tmp");
        return file.getPath() + "/" + TemporaryFilename;
    }

    /**
     * Final location of a finished capture: Library/<filename>.mp4 under the app files directory.
     */
    private String pathForCaptureFile(String filename)
    {
        File file = new File(MainActivity.getInstance().getFilesDir(), "Library");
        return file.getPath() + "/" + filename + ".mp4";
    }

    private void removeTemporaryFile()
    {
        File file = new File(pathForTemporaryFile());

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Swallows and logs IOException so that the finally block in moveCaptureFile always gets to
     * close the second stream after the first.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies rather than renames, so the temporary file stays behind until the next capture
     * overwrites it. Any existing file with the target name is deleted first, so a capture reusing
     * a name replaces the old one. Exceptions are logged and rethrown.
     */
    private String moveCaptureFile()
            throws IOException
    {
        File from = new File(pathForTemporaryFile());
        File to = new File(pathForCaptureFile(_filename));


        if (to.exists()) {
            to.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new BufferedOutputStream(new FileOutputStream(to));

            // Copies in 4096-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }catch(IOException e){
            e.printStackTrace();
            throw e;
        } finally {

            close(in);
            close(out);
        }

        return to.getPath();
    }

    /**
     * True when no capture is running, so a new start would be accepted.
     */
    public boolean isReady()
    {
        return !_running;
    }


    /*
    キャプチャを開始する
     */
    public boolean start
    (
            int width, int height,
            String filename,
            int texture,
            float u, float v, float u2, float v2
    )
    {
        // A second start while recording is refused without touching any state of the running
        // capture.
        if (_running) return false;

        _width = width;
        _height = height;
        _filename = filename;
        _texture = texture;

        _uvs[0] = u;
        _uvs[1] = v;
        _uvs[2] = u2;
        _uvs[3] = v2;

        // The encoder must exist before setupGL, because the EGL surface is created on the
        // encoder's input Surface.
        try {
            prepareToCapture(pathForTemporaryFile(), _width, _height);
        }
        catch (Exception  e) {
            // cancel sets _cancelled and runs stop, which releases whatever was created and
            // deletes the temporary file; _running is still false here, so nothing is copied.
            cancel();
            return false;
        }

        if (!setupGL()) {
            cancel();
            return false;
        }

        // Flags are set only after every setup step has succeeded.
        _firstFrameDate = null;

        _running    = true;
        _cancelled  = false;
        return true;
    }

    /*
    キャプチャを停止する ※キャプチャファイルのファイルパスを返す
     */
    public String stop()
    {
        // A final drain with end of stream pushes the last encoded frames into the muxer before
        // stopCapture stops it.
        if (_mediaCodec != null && _mediaMuxer != null)
        {
            try {
                drainEncoder(true, _frame++);
            }
            catch (Exception  e) {
                e.printStackTrace();
            }
        }

        // The EGL surface wraps the encoder's input Surface, so it is destroyed before the encoder
        // and that Surface are released.
        releaseGL();
        stopCapture();

        // The empty string is returned when the capture was cancelled, was never started, or the
        // copy failed.
        String filepath = "";
        if (_cancelled) {
            removeTemporaryFile();
        }
        else
        {
            // Guards against copying a stale temporary file when stop is called without a
            // successful start.
            if (_running)
            {
                try {
                    filepath = moveCaptureFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        _running    = false;
        _firstFrameDate = null;

        return filepath;
    }

    /*
    キャプチャを中断する
     */
    public void cancel()
    {
        // Marks the capture as discarded so the stop call deletes the temporary file instead of
        // copying it.
        _cancelled = true;
        stop();
    }

    /**
     * Does nothing unless recording; the first-frame time is taken after drawing, so getTime stays
     * 0 until one frame has been submitted.
     */
    public void update()
    {
        if (!_running) {
            return;
        }

        drawFrame();

        if (_firstFrameDate == null) {
            _firstFrameDate = new Date();
        }
    }

    /**
     * Returns -1 when idle, 0 before the first frame, else seconds since the first frame, for
     * example 1500 ms gives 1.5.
     */
    public float getTime()
    {
        if (!_running) {
            return -1.0F;
        }

        if (_firstFrameDate == null) {
            return 0.0F;
        }

        return (new Date().getTime() - _firstFrameDate.getTime()) * 0.001F;
    }

    /**
     * Returns absolute paths of the .mp4 files in the Library folder, logging each name the filter
     * sees.
     */
    public String [] getFileList()
    {
        File workDir = new File(MainActivity.getInstance().getFilesDir(), "Library");

        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                Log.i("Filter", filename + " (" + dir.getAbsolutePath() + ")");

                if (!filename.endsWith(".mp4")) return false;
                return true;
            }

        };

        File[] files = workDir.listFiles(filter);

        Log.i("Filter", "Count: " + files.length);


        String [] list = new String[files.length];
        int i = 0;
        for (File file : files) {
            Log.i("Filter", "append: " + file.getAbsolutePath());
            list[i++] = file.getAbsolutePath();
        }

        return list;
    }

    /**
     * Returns how many of the given paths were actually deleted; paths that fail to delete are
     * skipped silently.
     */
    public int removeFiles(String [] files)
    {
        int i = 0;

        for (String file : files) {
            File f = new File(file);
            if (f.delete()) ++i;
        }

        return i;
    }


    private void prepareToCapture(String filename, int width, int height)
    {
        _bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // Set the encoder properties.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // For example 0.125 * 30 * 1280 * 720 gives 3,456,000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, calculateBitRate(Bpp, FrameRate, width, height));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FrameRate);
        // Requests a key frame every 10 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        // Create the encoder and configure it.
        try {
            _mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // MediaCodec requires this order: configure, then createInputSurface, then start.
        _mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // Create the encoder input surface
        _inputSurface = _mediaCodec.createInputSurface();

        // Start the MediaCodec encoder.
        _mediaCodec.start();

        // Open a MediaMuxer
        try {
            // A muxer failure becomes a RuntimeException, which start catches and turns into a
            // cancel.
            _mediaMuxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            throw new RuntimeException("");
        }


        // The new muxer waits for its own format-changed status before any sample can be written.
        _trackIndex = -1;
        _muxerStarted = false;
    }


    /**
     * Releases muxer, input Surface and encoder, logging rather than propagating errors, then
     * nulls the fields so a later stop skips the final drain.
     */
    private void stopCapture()
    {
        try {
            if (_mediaMuxer != null) {
                // A muxer that never got the encoder's format was not started, and stop would throw.
                if (_muxerStarted) {
                    _mediaMuxer.stop();
                }
                _mediaMuxer.release();
            }

            if (_inputSurface != null) {
                _inputSurface.release();
            }

            if (_mediaCodec != null) {
                _mediaCodec.stop();
                _mediaCodec.release();
            }
        }
        catch (Exception  e) {
            e.printStackTrace();
        }

        _mediaCodec = null;
        _inputSurface = null;
        _mediaMuxer = null;
    }

    private void drainEncoder(boolean endOfStream, int frameIndex)
    {
        if (endOfStream) {
            // Ending input makes the encoder emit its remaining frames, the last flagged end of
            // stream, which is what ends the loop below.
            _mediaCodec.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = _mediaCodec.getOutputBuffers();

        // Without end of stream the loop exits on the first try-again, so a per-frame drain never
        // blocks longer than one timeout.
        for ( ; ; )
        {
            int encoderStatus = _mediaCodec.dequeueOutputBuffer(_bufferInfo, TimeoutUsec);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (endOfStream) {
                    // keep waiting for the end of stream
                }
                else
                {
                    // nothing more to drain for now, so get out.
                    break;
                }
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = _mediaCodec.getOutputBuffers();
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format arrives once before any encoded data; a second one would need a
                // second track.
                if (_muxerStarted) {
                    throw new RuntimeException("");
                }

                MediaFormat newFormat = _mediaCodec.getOutputFormat();

                // The muxer can take samples only after addTrack and start, which is why sample
                // writes check _muxerStarted.
                _trackIndex = _mediaMuxer.addTrack(newFormat);
                _mediaMuxer.start();
                _muxerStarted = true;
            }
            else if (encoderStatus < 0) {
                // let's ignore it
            }
            else
            {
                // A non-negative status is the index of a filled output buffer.
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

                if (encodedData == null) {
                    throw new RuntimeException("");
                }

                if ((_bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    _bufferInfo.size = 0;
                }

                if (_bufferInfo.size != 0) {
                    if (!_muxerStarted) {
                        throw new RuntimeException("");
                    }

                    // limit the buffer to the range given by _bufferInfo.
                    encodedData.position(_bufferInfo.offset);
                    // Restricts the buffer to the bytes this sample occupies before handing it to
                    // the muxer.
                    encodedData.limit(_bufferInfo.offset + _bufferInfo.size);

                    _mediaMuxer.writeSampleData(_trackIndex, encodedData, _bufferInfo);
                }

                // Every dequeued buffer goes back to the encoder, including skipped config data,
                // or the encoder runs out of output buffers.
                _mediaCodec.releaseOutputBuffer(encoderStatus, false);

                if ((_bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Creates no EGL context of its own; the GL objects below belong to whatever context is
     * current when start runs, and drawFrame later borrows that context. A false return makes
     * start cancel.
     */
    private boolean setupGL()
    {
        // Obtain the EGL interface.
        EGL10 egl = (EGL10)EGLContext.getEGL();

        // Obtain the EGL display.
        _display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // Check if the display exists.
        if (EGL10.EGL_NO_DISPLAY == _display)
        {
            return false;
        }


        // Choose an EGL configuration.
        EGLConfig config = chooseEGLConfig(egl, _display);
        // eglChooseConfig leaves the slot null when no config matches, which is caught here.
        if (null == config)
        {
            return false;
        }


        // Create an EGL surface.
        _surface = createEGLSurface(egl, _display, config, _inputSurface);

        if (EGL10.EGL_NO_SURFACE == _surface)
        {
            return false;
        }


        // Compiled once per capture and deleted in releaseGL.
        _program = loadShaderProgram(VshSource, FshSource);


        // Two triangles in strip order covering the whole viewport: top-left, bottom-left,
        // top-right, bottom-right.
        float[] vertices = {
                -1.0F, 1.0F,
                -1.0F, -1.0F,
                 1.0F, 1.0F,
                 1.0F, -1.0F,
        };

        // Four bytes per float in native byte order, as glBufferData expects.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());

        FloatBuffer vb = bb.asFloatBuffer();
        vb.put(vertices);
        vb.position(0);

        // The vertex array records attribute 0's buffer and layout, so drawFrame only needs to
        // bind it.
        int[] vertexArray = new int[1];
        GLES30.glGenVertexArrays(1, vertexArray, 0);
        GLES30.glBindVertexArray(vertexArray[0]);

        int[] vertexBuffer = new int[1];
        GLES30.glGenBuffers(1, vertexBuffer, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffer[0]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertices.length * 4, vb, GLES30.GL_STATIC_DRAW);

        GLES30.glEnableVertexAttribArray(0);
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 0, 0);

        // Unbinding keeps later vertex setup by other code from altering this vertex array.
        GLES30.glBindVertexArray(0);

        _vertexArray = vertexArray[0];
        _vertexBuffer = vertexBuffer[0];


        // Nearest filtering with edge clamping, bound to unit 0 at draw time so the caller's
        // texture parameters are overridden without being changed.
        int[] sampler = new int[1];
            GLES30.glGenSamplers(1, sampler, 0);
            GLES30.glSamplerParameteri(sampler[0], GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
            GLES30.glSamplerParameteri(sampler[0], GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            GLES30.glSamplerParameteri(sampler[0], GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
            GLES30.glSamplerParameteri(sampler[0], GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

            _sampler = sampler[0];


        return true;
    }

    /**
     * The GL deletions act on whichever context is current, which should be the one that was
     * current at start.
     */
    private void releaseGL()
    {
        EGL10 egl10 = (EGL10)EGLContext.getEGL();
        if (EGL10.EGL_NO_DISPLAY != _display && EGL10.EGL_NO_SURFACE != _surface)
        {
            egl10.eglDestroySurface(_display, _surface);
        }

            GLES30.glDeleteVertexArrays(1, new int[]{_vertexArray}, 0);
            GLES30.glDeleteBuffers(1, new int[]{_vertexBuffer}, 0);
            GLES30.glDeleteSamplers(1, new int[]{_sampler}, 0);
            GLES30.glDeleteProgram(_program);

            _vertexArray = 0;
            _vertexBuffer = 0;
            _sampler = 0;
            _program = 0;


        // Resetting these makes drawFrame return early if called after release.
        _surface = EGL10.EGL_NO_SURFACE;
        _display = EGL10.EGL_NO_DISPLAY;
    }

    /**
     * Draws on the encoder surface using the caller's current context, then hands the caller back
     * its own surfaces and viewport.
     */
    private void drawFrame() {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLContext context = egl.eglGetCurrentContext();

        // Check the context.
        if (EGL10.EGL_NO_CONTEXT == context)
        {
            // With no current context nothing is drawn and no frame is recorded.
            return;
        }

        if (EGL10.EGL_NO_SURFACE == _surface)
        {
            return;
        }

        // Save the current EGL surfaces.
        EGLSurface draw_surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        EGLSurface read_surface = egl.eglGetCurrentSurface(EGL10.EGL_READ);

        // Draws go to the encoder surface from here until the surfaces are restored below.
        if (!egl.eglMakeCurrent(_display, _surface, _surface, context))
        {
            return;
        }

        // Saves the caller's viewport so it can be restored after drawing at the capture size.
        int[] param = new int[4];
        GLES30.glGetIntegerv(GLES30.GL_VIEWPORT, param, 0);

        GLES30.glViewport(0, 0, _width, _height);

        // Clear canvas.
        GLES30.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        GLES30.glUseProgram(_program);

        // These depth, cull and blend settings remain in effect after return; only surfaces and
        // viewport are restored.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glDisable(GLES30.GL_CULL_FACE);
        GLES30.glEnable(GLES30.GL_BLEND);
        // Blending over the opaque black clear darkens texels in proportion to their transparency.
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, _texture);
        GLES30.glBindSampler(0, _sampler);

        // Uniform locations are looked up every frame rather than cached.
        GLES30.glUniform1i(GLES30.glGetUniformLocation(_program,"texture0"), 0);
        GLES30.glUniform4fv(GLES30.glGetUniformLocation(_program,"uvs"), 1, _uvs, 0);


        GLES30.glBindVertexArray(_vertexArray);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);


        // glFinish completes rendering before the swap submits the frame to the encoder.
        GLES30.glFinish();

        // Present an _surface.
        egl.eglSwapBuffers(_display, _surface);

        try {
            // A non-blocking drain; encoder errors are logged so the caller's rendering continues.
            drainEncoder(false, _frame++);
        } catch (Exception  e) {
            e.printStackTrace();
        }


        // Restore the stored EGL surfaces.
        egl.eglMakeCurrent(_display, draw_surface, read_surface, context);

        // デバイスの Viewport の復元
        GLES30.glViewport(param[0], param[1], param[2], param[3]);

    }

    private EGLConfig chooseEGLConfig
            (
                    EGL10 egl,
                    EGLDisplay display
            )
    {
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces a video encoder can consume.
        int[] config_attributes = {
                EGL10.EGL_SURFACE_TYPE,        EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_RENDERABLE_TYPE,    EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL10.EGL_RED_SIZE,      8,
                EGL10.EGL_GREEN_SIZE,    8,
                EGL10.EGL_BLUE_SIZE,     8,
                EGL_RECORDABLE_ANDROID,  1,
                EGL10.EGL_NONE
        };

        EGLConfig configs[] = new EGLConfig[1];
        int[] config_count = new int[1];

        // Only the first matching config is requested and used.
        if (!egl.eglChooseConfig(display, config_attributes, configs, 1, config_count)) {
            return null;
        }

        return configs[0];
    }

    private EGLSurface createEGLSurface
            (
                    EGL10 egl,
                    EGLDisplay display,
                    EGLConfig config,
                    Object native_window
            )
    {
        // Returning no surface here makes setupGL fail instead of calling EGL with a null window.
        if (config == null || native_window == null)
        {
            return EGL10.EGL_NO_SURFACE;
        }

        return egl.eglCreateWindowSurface(display,
                config, native_window, null);
    }

    /**
     * Compiles, attaches and links both shaders, then frees the shader objects since the linked
     * program keeps their code.
     */
    private int loadShaderProgram(String src_vsh, String src_fsh)
    {
        int program = GLES30.glCreateProgram();

        int vsh = compileShader(GLES30.GL_VERTEX_SHADER, src_vsh);
        if (0 == vsh)
        {
            Log.i("Java", "Failed to compile vertex shader.");
        }


        int fsh = compileShader(GLES30.GL_FRAGMENT_SHADER, src_fsh);
        if (0 == fsh)
        {
            Log.i("Java", "Failed to compile fragment shader.");
        }

        GLES30.glAttachShader(program, vsh);
        GLES30.glAttachShader(program, fsh);

        if (!linkProgram(program))
        {
            Log.i("Java", "Failed to link program: " + program);
        }

        // Detaching and deleting after link frees the shader objects without affecting the linked
        // program.
        GLES30.glDetachShader(program, vsh);
        GLES30.glDetachShader(program, fsh);

        GLES30.glDeleteShader(vsh);
        GLES30.glDeleteShader(fsh);

        validateProgram(program);

        return program;
    }

    private int compileShader(int type, String source)
    {
        int id = GLES30.glCreateShader(type);

        GLES30.glShaderSource(id, source);
        GLES30.glCompileShader(id);

        int[] status = new int[1];
        GLES30.glGetShaderiv(id, GLES30.GL_COMPILE_STATUS, status, 0);
        if (status[0] == GLES30.GL_FALSE)
        {
            // On failure the shader is deleted and 0 returned, which loadShaderProgram checks and
            // logs.
            GLES30.glDeleteShader(id);
            id = 0;
        }

        return id;
    }

    private boolean linkProgram(int program)
    {
        GLES30.glLinkProgram(program);

        int[] status = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0);

        return status[0] != GLES30.GL_FALSE;
    }

    private boolean validateProgram(int program)
    {
        GLES30.glValidateProgram(program);

        int[] status = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_VALIDATE_STATUS, status, 0);

        return status[0] != GLES30.GL_FALSE;
    }


    /**
     * The product is truncated toward zero by the int cast.
     */
    private static int calculateBitRate(float bpp, int fps, int width, int height) {
        return (int)(bpp * fps * width * height);
    }
}
