/*
 * Checks the image channel's size decoding on blank JPEGs that FlutterHost renders at a chosen
 * size. decodeImageInfo answers with a JSON string of width and height, and decodeImageWidth
 * answers with the width alone.
 */
package app.commons.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import app.commons.FlutterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageInfoPluginTest {
    private final FlutterHost host = new FlutterHost();

    /**
     * Puts the encoded bytes under the byteData key, which is the argument map that both methods
     * read.
     */
    private static Map<String, byte[]> image(int width, int height) {
        return Collections.singletonMap("byteData", FlutterHost.image(width, height, Bitmap.CompressFormat.JPEG));
    }

    @Test
    public void decodeImageInfo_givesTheSize() throws Exception {
        assertEquals("{\"width\":64,\"height\":48}", host.send("image", "decodeImageInfo", image(64, 48)).await());
    }

    @Test
    public void decodeImageWidth_givesTheWidth() throws Exception {
        assertEquals(64, host.send("image", "decodeImageWidth", image(64, 48)).await());
    }

    @Test
    public void noImage_repliesNullOrMinusOne() throws Exception {
        // Bytes that are not an image, and a map without byteData, make decodeImageInfo reply null
        // and decodeImageWidth reply -1.
        Map<String, byte[]> text = Collections.singletonMap("byteData", "hello".getBytes());
        assertNull(host.send("image", "decodeImageInfo", text).await());
        assertNull(host.send("image", "decodeImageInfo", Collections.emptyMap()).await());
        assertEquals(-1, host.send("image", "decodeImageWidth", text).await());
        assertEquals(-1, host.send("image", "decodeImageWidth", Collections.emptyMap()).await());
    }
}
