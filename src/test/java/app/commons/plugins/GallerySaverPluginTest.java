/*
 * Drives the gallery_saver channel through FlutterHost and checks what lands in the media store.
 * Each save test sends a call, awaits the reply, then reads back the single row under the image or
 * video collection and compares its bytes, its mime type and its DCIM/Camera relative path.
 * CompletingMediaScanner finishes scans through their listeners, and the first test depends on
 * that to see the reply arrive only after the scan.
 */
package app.commons.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.commons.CompletingMediaScanner;
import app.commons.FlutterHost;
import app.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompletingMediaScanner.class)
public class GallerySaverPluginTest {
    private final FlutterHost host = new FlutterHost();
    /**
     * Seven bytes that open like a PNG header; each test compares them byte for byte with the
     * content of the saved row.
     */
    private final byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Test
    public void saveImageToGallery_writesAPngRowAndRepliesTrueOnceScanned() throws Exception {
        FlutterHost.Reply reply = host.send("gallery_saver", "saveImageToGallery", bytes);
        // The reply is not done right after send, because the scan completion is posted to the
        // main looper and only runs once await idles it.
        assertEquals(false, reply.done);
        assertEquals(true, reply.await());
        assertArrayEquals(bytes, onlyRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png"));
        String scanned = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        // The scanned path's parent must be the folder StoragePaths creates, which ties the save
        // to DCIM/Camera on external storage.
        assertEquals(StoragePaths.getDirectory(host.activity), new File(scanned).getParent());
    }

    @Test
    public void saveImageFileToGallery_copiesTheFile() throws Exception {
        assertEquals(true, host.send("gallery_saver", "saveImageFileToGallery", file()).await());
        assertArrayEquals(bytes, onlyRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png"));
    }

    @Test
    public void saveVideoFileToGallery_copiesTheFileAsMp4() throws Exception {
        assertEquals(true, host.send("gallery_saver", "saveVideoFileToGallery", file()).await());
        assertArrayEquals(bytes, onlyRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4"));
    }

    @Test
    public void emptyInputOrMissingFileRepliesFalse_unknownMethodIsNotImplemented() throws Exception {
        assertEquals(false, host.send("gallery_saver", "saveImageToGallery", new byte[0]).await());
        // An empty path and a path with no file behind it both give false rather than an error.
        assertEquals(false, host.send("gallery_saver", "saveImageFileToGallery", "").await());
        assertEquals(false, host.send("gallery_saver", "saveImageFileToGallery", "/no/such.png").await());
        assertEquals(false, host.send("gallery_saver", "saveVideoFileToGallery", "").await());
        // An unknown method reaches notImplemented at once, so the flag can be read without await.
        assertTrue(host.send("gallery_saver", "saveAudio", "").notImplemented);
    }

    /**
     * Writes the sample bytes to a new temp file and returns its path, which is the argument the
     * file-based save methods take.
     */
    private String file() throws Exception {
        File file = File.createTempFile("source", ".bin");
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    /** The bytes of the one row under uri, after checking its mime type and gallery folder. */
    private byte[] onlyRow(Uri uri, String mimeType) throws Exception {
        try (Cursor cursor = host.activity.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH},
                null, null, null)) {
            // Exactly one row is expected, so a save that inserts twice fails here.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(mimeType, cursor.getString(1));
            // The trailing slash is stripped first, so both DCIM/Camera and DCIM/Camera/ pass.
            assertEquals("DCIM/Camera", cursor.getString(2).replaceAll("/$", ""));
            // Appending the row's _ID to the collection URI gives the item URI whose content is
            // read back.
            try (InputStream in = host.activity.getContentResolver().openInputStream(Uri.withAppendedPath(uri, cursor.getString(0)))) {
                return in.readAllBytes();
            }
        }
    }
}
