/*
 * Displays images whose files may be stored encrypted, and serves decrypted file contents to other
 * readers through a content provider. When InputStreamFactory reports encryption, setImageURI
 * cancels any pending load, clears the view and decodes the bitmap on a background AsyncTask from
 * the stream that factory opens for the URI path. Otherwise it hands the URI to a Fresco
 * controller that reuses the previous controller and reports to the listener set by setListener.
 * The nested provider answers read-mode openFile requests by decrypting the named file with a
 * Base64 key from the query string, then streaming the plaintext through a pipe that a daemon
 * TransferThread fills. Its query, insert, delete and update methods throw
 * UnsupportedOperationException.
 */
package com.ralvavan.utils.crypto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;

import com.ralvavan.framework.utils.view.fresco.CacheBitmapDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

public class AESSimpleDraweeView extends CacheBitmapDraweeView {

    /**
     * Given to each Fresco controller built in the unencrypted branch of setImageURI; stays null
     * until setListener is called, and a change affects only controllers built afterwards.
     */
    private ControllerListener _controllerListener;

    /**
     * The decode started by the most recent encrypted load, kept so the next load can cancel it
     * before an older decode can overwrite a newer image.
     */
    private AsyncTask _bitmapLoader;

    private String _contentPrefix;
    private String _urlEncodedKey;

    public AESSimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public AESSimpleDraweeView(Context context) {
        super(context);
        init();
    }

    public AESSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AESSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor, and the null check keeps the values from being rebuilt on a
     * later call. Both stay null when encryption is off. The key is URL-encoded so it can sit in a
     * query string; an encoding failure is only printed, which leaves _urlEncodedKey null.
     */
    public void init() {
        if (_contentPrefix == null && InputStreamFactory.getInstance().isZaveCrypted()) {
            String packageName = getContext().getApplicationContext().getPackageName();
            _contentPrefix = "content://" + packageName + ".resources_provider/resources/";

            try {
                _urlEncodedKey = URLEncoder.encode(InputStreamFactory.getInstance().getKey(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setListener(ControllerListener listener) {
        _controllerListener = listener;
    }

    /**
     * Loads an encrypted file's bitmap without Fresco. Cancelling the previous task and setting a
     * null URI on the superclass clears the old image at once, so the view stays empty until the
     * new decode finishes. Only uri.getPath() is used, so the scheme, authority and query are
     * ignored.
     */
    private void oldCacheHack(Uri uri, @Nullable Object callerContext) {

        if (_bitmapLoader != null) {
            _bitmapLoader.cancel(true);
        }

        super.setImageURI(null, callerContext);

        _bitmapLoader = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... FilePaths) {
                // A cancel(true) may arrive before the task starts; returning early skips opening
                // and decoding the file.
                if (isCancelled()) {
                    return null;
                }
                InputStream in = InputStreamFactory.getInstance().createImageInputStream(FilePaths[0]);
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    // The stream is closed even if decoding throws; decodeStream returns null for
                    // data it cannot decode, and that null still reaches setImageBitmap.
                    IOUtils.closeQuietly(in);
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                if (!isCancelled()) {
                    setImageBitmap(bitmap);
                }
            }
        }.execute(uri.getPath());
    }

    /**
     * An empty path makes the call do nothing and leaves the current image in place. The branch is
     * chosen on every call by asking InputStreamFactory, not from the URI. Any exception from
     * either branch is printed and swallowed, so the caller gets no failure signal.
     */
    @Override
    public void setImageURI(Uri uri, @Nullable Object callerContext) {

        if (!TextUtils.isEmpty(uri.getPath())) {
            Uri wrapped = uri;

            try {
                if (InputStreamFactory.getInstance().isZaveCrypted()) {
                    oldCacheHack(wrapped, callerContext);
                } else {
                    // setOldController lets Fresco reuse the view's existing controller instead of
                    // replacing it outright.
                    DraweeController controller = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setControllerListener(_controllerListener).setCallerContext(callerContext)).setUri(wrapped).setOldController(getController()).build();
                    setController(controller);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes a bitmap on a background thread from the stream InputStreamFactory opens for the
     * given path, returning null if cancelled while decoding.
     */
    static class LoadTask extends AsyncTask<String, Void, Bitmap> {

        private Uri _uri;

        @Override
        protected Bitmap doInBackground(String... paths) {
            Bitmap result = BitmapFactory.decodeStream(InputStreamFactory.getInstance().createImageInputStream(paths[0]));
            if (isCancelled()) {
                result = null;
            }

            return result;
        }

    }

    /**
     * Returns at once with the read end of a new pipe while a TransferThread copies inputStream
     * into the write end. The caller owns the returned descriptor; the thread owns and closes
     * inputStream and the write end, and listener may be null.
     */
    public static ParcelFileDescriptor pipeFrom(InputStream inputStream, IThreadListener listener) throws IOException {
        // Create a pipe and return its read side
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor readSide = pipe[0];
        ParcelFileDescriptor writeSide = pipe[1];

        // Start the transfer thread
        new TransferThread(inputStream, new ParcelFileDescriptor.AutoCloseOutputStream(writeSide), listener).start();
        return readSide;
    }

    static class TransferThread extends Thread {
        final InputStream mIn;
        final OutputStream mOut;
        final IThreadListener mListener;

        TransferThread(InputStream in, OutputStream out, IThreadListener listener) {
            // Daemon status means this copy does not by itself keep the JVM running.
            super("ParcelFileDescriptor Transfer Thread");
            mIn = in;
            mOut = out;
            mListener = listener;
            setDaemon(true);
        }


        @Override
        public void run() {
            byte[] buf = new byte[4096];
            int len;
            try {
                // Copies in 4096-byte chunks until read returns -1; a 10000-byte stream takes
                // writes of 4096, 4096 and 1808 bytes.
                while ((len = mIn.read(buf)) > 0) {
                    mOut.write(buf, 0, len);
                }
                mOut.flush(); // just to be safe
            }
            catch (IOException e) {
                Log.e("TransferThread", "writing failed");
                e.printStackTrace();
            }
            finally {
                // Closing the AutoCloseOutputStream from pipeFrom closes the pipe's write end, so
                // the reader gets end of file; after a write failure it receives only the bytes
                // written before it.
                IOUtils.closeQuietly(mIn);
                IOUtils.closeQuietly(mOut);
            }
            // Runs on the transfer thread after both streams are closed, whether or not copying
            // failed.
            if (mListener != null) {
                mListener.onThreadFinished(this);
            }
        }
    }

    /**
     * Notified on the transfer thread itself once a TransferThread has finished and closed its
     * streams.
     */
    public interface IThreadListener {

        void onThreadFinished(@NonNull TransferThread thread);

    }

    /**
     * Its authority is the app package name plus .resources_provider, matching the prefix that
     * init builds.
     */
    public static class ZaveResourcesProvider extends ContentProvider {

        private static final int IMAGE_PATH = 1;
        private String _providerName;

        private final UriMatcher _uriMatcher;

        public ZaveResourcesProvider() {
            super();
            _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        }

        @Override
        public boolean onCreate() {
            String packageName = getContext().getApplicationContext().getPackageName();
            _providerName = packageName + ".resources_provider";

            // Matches one path segment after resources/; only getType consults the matcher, while
            // openFile accepts any URI.
            _uriMatcher.addURI(_providerName, "resources/*", IMAGE_PATH);
            return true;
        }

        @Nullable
        @Override
        public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
            ParcelFileDescriptor pfd = null;
            // Only mode "r" is served; any other mode returns null rather than throwing.
            if (mode.equals("r")) {
                try {
                    // Whatever follows /resources/ is the file path, so /resources/img/a.jpg gives
                    // img/a.jpg.
                    String path = uri.getPath().substring("/resources/".length());
                    String b64Key = uri.getQueryParameter("key");
                    // The key is Base64 without line wraps; a missing key parameter makes b64Key
                    // null, and the NullPointerException from getBytes is not caught by the
                    // IOException handler.
                    byte[] key = Base64.decode(b64Key.getBytes(), Base64.NO_WRAP);
                    // Decryption starts at offset 0 for the length getDecryptSize derives from the
                    // header size and the file; no listener is passed, so nothing is told when the
                    // copy ends.
                    pfd = pipeFrom(AESUtils.decryptFile(path, 0, InputStreamFactory.getDecryptSize(InputStreamFactory.ENCRYPTED_HEADER_SIZE, path), key), null);
                }
                catch (IOException e) {
                    Log.e(getClass().getSimpleName(), "Exception opening pipe", e);
                    // Rethrown as FileNotFoundException because that is the checked exception
                    // openFile declares.
                    throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
                }
            }
            return (pfd);
        }

        @Nullable
        @Override
        public String getType(@NonNull Uri uri) {
            switch (_uriMatcher.match(uri)) {
                case IMAGE_PATH:
                    return "vnd.android.cursor.item/vnd.com.ralvavan.resources_provider.resource";
                default:
                    // URIs the matcher rejects get an empty string rather than null.
                    return "";
            }
        }

        @Nullable
        @Override
        public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new UnsupportedOperationException("not implemented, meant to be used by Fresco only");
        }

        @Nullable
        @Override
        public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
            throw new UnsupportedOperationException("read only");
        }

        @Override
        public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read only");
        }

        @Override
        public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read only");
        }
    }
}
