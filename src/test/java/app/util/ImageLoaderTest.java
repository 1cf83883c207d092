/*
 * Tests ImageLoader against MediaStoreProvider registered under media, with four blank images on
 * external storage that are indexed at set dates. Folder loads hand their list to a callback, here
 * Reply.success, and await idles the main looper until the list arrives. Image loads reply on a
 * Reply directly, with JPEG or PNG bytes or with null. Glide is torn down after each test so its
 * state does not carry into the next one.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import app.commons.FlutterHost;

import com.bumptech.glide.Glide;

import device.MediaStoreProvider;

import image.ImageFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private String jpeg;
    private String png;
    private String gif;
    private String older;

    @Before
    public void setUp() throws Exception {
        // This must come before any insert, because the content resolver only finds the media
        // authority once this provider is set up.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        File root = Environment.getExternalStorageDirectory();
        // Rows get ids 1 to 4 in this order, with dates 100, 200, 300 and 50. c.gif holds PNG
        // bytes under a .gif name, so the provider guesses image/gif from the name.
        jpeg = indexed(image(new File(root, "Pictures/A/a.jpg"), Bitmap.CompressFormat.JPEG), 100);
        png = indexed(image(new File(root, "DCIM/B/b.png"), Bitmap.CompressFormat.PNG), 200);
        gif = indexed(image(new File(root, "Pictures/A/c.gif"), Bitmap.CompressFormat.PNG), 300);
        older = indexed(image(new File(root, "DCIM/B/d.jpg"), Bitmap.CompressFormat.JPEG), 50);
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /**
     * Creates the parent folders, writes an 80x60 blank image in the given format, and returns the
     * file for indexing.
     */
    private static File image(File file, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), FlutterHost.image(80, 60, format));
        return file;
    }

    /**
     * Inserts only _data and date_added, so the provider guesses the mime type from the file name
     * and derives the bucket from the parent folder.
     */
    private String indexed(File file, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    @Test
    public void loadImageFolders_givesAllImagesThenEachBucket() throws Exception {
        FlutterHost.Reply reply = new FlutterHost.Reply();
        // The callback is Reply.success, which throws on a second call, so a loader that delivers
        // twice fails the test.
        ImageLoader.loadImageFolders(activity, reply::success);
        List<ImageFolder> folders = (List<ImageFolder>) reply.await();
        assertEquals(3, folders.size());
        // The ALL entry comes first, then the buckets, with B before A because B holds the newest
        // image left in the load (200 against 100).
        assertEquals(Arrays.asList("ALL", "B", "A"), Arrays.asList(folders.get(0).getId(), folders.get(1).getName(), folders.get(2).getName()));
        assertEquals("All Image", folders.get(0).getName());
        // Newest first: png at 200, jpeg at 100, older at 50; c.gif is absent from this default
        // load.
        assertEquals(Arrays.asList(png, jpeg, older), folders.get(0).getPhotoPaths());
        assertEquals(Arrays.asList(png, older), folders.get(1).getPhotoPaths());
        assertEquals(png, folders.get(0).getCoverPath());
        ImageFolder a = folders.get(2);
        assertEquals(Arrays.asList(jpeg), a.getPhotoPaths());
        // A's cover and date both come from its one photo, a.jpg, dated 100.
        assertEquals(jpeg, a.getCoverPath());
        assertEquals(100, a.getDateAdded());
        // Bucket ids differ because the provider hashes each folder's lower-cased parent path.
        assertNotEquals(a.getId(), folders.get(1).getId());
    }

    @Test
    public void loadImages_takesItsOwnQuery_skipsAnUnnamedBucket() throws Exception {
        // This file is indexed at the root only, so its parent is / and its bucket name is empty.
        String unnamed = indexed(new File("/e.gif"), 10);
        // The selection takes only rows whose mime type is image/gif.
        ImageLoader.QueryArgs gifs = new ImageLoader.QueryArgs(ImageLoader.PROJECTION, null, "mime_type=?", new String[]{"image/gif"});
        FlutterHost.Reply reply = new FlutterHost.Reply();
        ImageLoader.loadImages(activity, 1, gifs, reply::success);
        List<ImageFolder> folders = (List<ImageFolder>) reply.await();
        assertEquals(2, folders.size());
        // The first entry holds both gifs, c.gif (300) before e.gif (10), and only A follows it;
        // the unnamed bucket gets no entry of its own.
        assertEquals(Arrays.asList(gif, unnamed), folders.get(0).getPhotoPaths());
        assertEquals("A", folders.get(1).getName());
    }

    @Test
    public void getImageUri_givesTheIndexedUriInsertsANewFileOrNull() throws Exception {
        // png was the second row inserted in setUp, so its URI ends in 2.
        assertEquals(Uri.parse("content://media/external/images/media/2"), ImageLoader.getImageUri(activity, png));
        String fresh = image(new File(Environment.getExternalStorageDirectory(), "Pictures/A/d.jpg"), Bitmap.CompressFormat.JPEG).getPath();
        // A file that is on disk but not indexed is inserted as row 5, and asking again returns
        // that same row instead of inserting a sixth.
        assertEquals(Uri.parse("content://media/external/images/media/5"), ImageLoader.getImageUri(activity, fresh));
        assertEquals(Uri.parse("content://media/external/images/media/5"), ImageLoader.getImageUri(activity, fresh));
        // A path with neither a file nor a row gives null.
        assertNull(ImageLoader.getImageUri(activity, "/no/such.jpg"));
    }

    @Test
    public void loadFullImage_givesJpegOfTheImageOrNull() throws Exception {
        FlutterHost.Reply reply = new FlutterHost.Reply();
        ImageLoader.loadFullImage(activity, png, reply);
        byte[] bytes = (byte[]) reply.await();
        // The PNG source comes back as JPEG bytes at its full 80x60 size.
        assertImage(false, 80, 60, bytes);
        FlutterHost.Reply missing = new FlutterHost.Reply();
        ImageLoader.loadFullImage(activity, "/no/such.jpg", missing);
        assertNull(missing.await());
    }

    /** PNG bytes start with 0x89, JPEG bytes with 0xFF. */
    private static void assertImage(boolean png, int width, int height, byte[] bytes) {
        // Checks the format by the first byte, then decodes the bytes and compares the size as WxH
        // text, so a failure shows both numbers.
        assertEquals(png ? (byte) 0x89 : (byte) 0xFF, bytes[0]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void loadBitmap_scalesThroughGlideToPngOrJpeg() throws Exception {
        FlutterHost.Reply asPng = new FlutterHost.Reply();
        // In these calls the last argument picks the output format: 1 gave PNG and 0 gave JPEG,
        // whatever the source format was.
        ImageLoader.loadBitmap(activity, jpeg, 40, 30, 1, asPng);
        assertImage(true, 40, 30, (byte[]) asPng.await());
        FlutterHost.Reply asJpeg = new FlutterHost.Reply();
        ImageLoader.loadBitmap(activity, png, 40, 30, 0, asJpeg);
        assertImage(false, 40, 30, (byte[]) asJpeg.await());
        FlutterHost.Reply noImage = new FlutterHost.Reply();
        File text = new File(activity.getCacheDir(), "text.jpg");
        Files.write(text.toPath(), "hello".getBytes());
        // A .jpg file that holds text does not decode, and the reply is null.
        ImageLoader.loadBitmap(activity, text.getPath(), 40, 30, 1, noImage);
        assertNull(noImage.await());
        // Glide clears the targets when the Activity goes: no second reply
        controller.destroy();
    }

    @Test
    public void loadScaledImage_scalesTheIndexedImageOrNull() throws Exception {
        FlutterHost.Reply scaled = new FlutterHost.Reply();
        // Scales the same way through the indexed path; a path that is not in the store replies
        // null.
        ImageLoader.loadScaledImage(activity, jpeg, 40, 30, 1, scaled);
        assertImage(true, 40, 30, (byte[]) scaled.await());
        FlutterHost.Reply missing = new FlutterHost.Reply();
        ImageLoader.loadScaledImage(activity, "/no/such.jpg", 40, 30, 1, missing);
        assertNull(missing.await());
    }

    @Test
    public void scanPath_broadcastsAScanOfTheFileUnlessNull() {
        // A null path sends nothing, so only the png scan is broadcast, with the file's URI.
        ImageLoader.scanPath(activity, null);
        ImageLoader.scanPath(activity, png);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
        assertEquals(Uri.fromFile(new File(png)), sent.get(0).getData());
    }
}
