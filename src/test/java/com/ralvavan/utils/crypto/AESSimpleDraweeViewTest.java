/*
 * Checks that an encrypted page image comes out as the same picture as its plain copy, both when
 * shown by AESSimpleDraweeView and when served by its content provider. Before each test, the
 * sample page is copied into a temporary folder, and an encrypted copy is written under target/
 * with only its head encrypted by encrypt(). Fresco is initialised once per process with native
 * code off. The key lives in the InputStreamFactory singleton: each test sets it, and clearKey
 * resets it to null and deletes the encrypted copy. Rendering and waiting advance Robolectric's
 * main looper, which only runs posted work when idled.
 */
package com.ralvavan.utils.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A page image of the sample comic shown from its plain file (Fresco's pipeline) and from its
 * encrypted copy (decrypted through InputStreamFactory), and served decrypted by the provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AESSimpleDraweeViewTest {

    /** A 128-bit key whose Base64 form has '+' and '/', which the provider's URI must carry. */
    public static final byte[] KEY = {(byte) 0xfd, (byte) 0x8f, 0x27, 0x5D, 0x2E, 0x4A, 0x4F, 0x29,
            0x38, 0x53, (byte) 0xE7, (byte) 0x9D, (byte) 0xd8, (byte) 0xbc, (byte) 0xf0, (byte) 0x8f};

    /**
     * A fresh folder per test, deleted after it; it holds the plain page and the empty native
     * library folder.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private File _plain;
    private File _encrypted;
    /**
     * Kept under the working directory rather than the temporary folder, because the provider's
     * URI carries this relative path; clearKey deletes it.
     */
    private File _zave;

    @Before
    public void makePlainAndEncryptedPage() throws Exception {
        _plain = _tmp.newFile("p1.png");
        FileUtils.copyFile(new File(System.getProperty("user.dir"), "stubs/server/data/comic/pages/p1.png"), _plain);
        // The provider opens the path after "resources/" as it is, relative to the working
        // directory ("/" on a device, where it is the absolute path without its first "/").
        _zave = new File("target", "zave-" + UUID.randomUUID());
        _zave.mkdirs();
        _encrypted = new File(_zave, "p1-encrypted.png");
        // Only the plain bytes' first whole blocks are encrypted and the rest is copied as is, so
        // the two files have the same length.
        FileUtils.writeByteArrayToFile(_encrypted, encrypt(FileUtils.readFileToByteArray(_plain), _plain.getPath()));
        // Fresco's SoLoader wants the app's native library folder; the pipeline runs without native code.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = _tmp.newFolder("lib").getPath();
        // Initialisation is process-wide; without the guard a second test would initialise Fresco
        // again.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(RuntimeEnvironment.getApplication(), ImagePipelineConfig.newBuilder(RuntimeEnvironment.getApplication())
                    .experiment().setNativeCodeDisabled(true).build());
        }
    }

    @After
    public void clearKey() {
        // Leaves the shared factory without a key, so a test that runs later does not decrypt with
        // this one's key.
        InputStreamFactory.getInstance().setKey(null);
        FileUtils.deleteQuietly(_zave);
    }

    @Test
    public void encryptedPageShowsTheSamePictureAsThePlainOne() throws Exception {
        // A set-up activity gives the views a window, so they attach and Fresco starts loading.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        AESSimpleDraweeView plainView = new AESSimpleDraweeView(activity);
        root.addView(plainView, new FrameLayout.LayoutParams(300, 400));
        // Loaded while no key has been set yet.
        plainView.setImageURI(Uri.fromFile(_plain), null);
        await(() -> plainView.getHierarchy().hasImage());
        // Fresco fades the image in from its first drawing
        render(plainView);
        // One second of main-looper time lets the fade that began at the first drawing end, so
        // later renders show the image at full opacity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // Set only now, so that the key is in place for the encrypted view's load.
        InputStreamFactory.getInstance().setKey(KEY);
        AESSimpleDraweeView encryptedView = new AESSimpleDraweeView(activity);
        root.addView(encryptedView, new FrameLayout.LayoutParams(300, 400));
        encryptedView.setImageURI(Uri.fromFile(_encrypted), null);
        // The encrypted view is expected to end up holding a BitmapDrawable, unlike the plain
        // view, which is waited on through its Fresco hierarchy.
        await(() -> encryptedView.getDrawable() instanceof BitmapDrawable);

        Bitmap decrypted = ((BitmapDrawable) encryptedView.getDrawable()).getBitmap();
        try (InputStream plain = FileUtils.openInputStream(_plain)) {
            // Pixel-for-pixel equality with the plain file decoded directly, so any byte left
            // encrypted would fail here.
            assertTrue(decrypted.sameAs(BitmapFactory.decodeStream(plain)));
        }
        // Both views are drawn at the same 300x400 size, so equal bitmaps also mean equal scaling.
        assertTrue(render(encryptedView).sameAs(render(plainView)));
        // Without this, an encryption that changed nothing would let the test pass trivially.
        assertFalse(FileUtils.contentEquals(_plain, _encrypted));
    }

    @Test
    public void providerServesTheDecryptedFile() throws Exception {
        // Creates the provider so that the application's content resolver can open URIs with its
        // authority.
        Robolectric.buildContentProvider(AESSimpleDraweeView.ZaveResourcesProvider.class).create();
        // the prefix and the key as the view works them out
        InputStreamFactory.getInstance().setKey(KEY);
        // The key's Base64 form has '+' and '/', and in a query an unencoded '+' would be read
        // back as a space.
        String urlEncodedKey = URLEncoder.encode(InputStreamFactory.getInstance().getKey(), "UTF-8");
        // The path after "resources/" is the encrypted file's relative path, such as
        // target/zave-…/p1-encrypted.png.
        Uri uri = Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + ".resources_provider/resources/"
                + _encrypted.getPath() + "?key=" + urlEncodedKey);

        try (InputStream served = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // The whole served stream must equal the plain file, so both the decrypted head and
            // the unchanged tail are checked.
            assertArrayEquals(FileUtils.readFileToByteArray(_plain), IOUtils.toByteArray(served));
        }
    }

    /** The file's bytes with its header encrypted as a zave's files are (AES/ECB, no padding). */
    public static byte[] encrypt(byte[] clear, String path) throws Exception {
        // The encrypted length comes from the factory itself, so this test's files match what it
        // will decrypt.
        int size = (int) InputStreamFactory.getDecryptSize(InputStreamFactory.ENCRYPTED_HEADER_SIZE, path);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // The clone keeps the tail in clear text; only the first size bytes are overwritten below.
        // NoPadding requires size to be a multiple of 16, or doFinal throws.
        byte[] result = clear.clone();
        System.arraycopy(cipher.doFinal(clear, 0, size), 0, result, 0, size);
        return result;
    }

    /** What the view draws. */
    private static Bitmap render(View view) {
        // The exact 300x400 specs match the layout parameters, so both views draw into bitmaps of
        // the same size.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 400);
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void await(BooleanSupplier condition) {
        // The deadline is 20 s of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("nothing within 20 s");
            }
            // 50 ms of looper time runs posted work; the 20 ms real sleep lets background decoding
            // threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption is turned into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
