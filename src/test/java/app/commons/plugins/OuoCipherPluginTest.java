/*
 * Exercises the ouo_cipher channel's encode and decode through FlutterHost, with the text always
 * passed under the data key.
 */
package app.commons.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.commons.FlutterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OuoCipherPluginTest {
    private final FlutterHost host = new FlutterHost();

    private Object call(String method, String data) throws Exception {
        return host.send("ouo_cipher", method, Collections.singletonMap("data", data)).await();
    }

    @Test
    public void encode_givesLowercaseHexOfWholeAesBlocks() throws Exception {
        String hex = (String) call("encode", "hello, cipher");
        // The output must be lowercase hex in groups of 32 digits, that is, whole 16-byte blocks,
        // and encoding the same text twice must give the same hex.
        assertTrue(hex, hex.matches("([0-9a-f]{32})+"));
        assertEquals(hex, call("encode", "hello, cipher"));
    }

    @Test
    public void decode_givesTheTextBack() throws Exception {
        // The text is longer than 16 bytes, so the round trip spans more than one block.
        String text = "a text longer than one sixteen-byte block";
        assertEquals(text, call("decode", (String) call("encode", text)));
    }

    @Test
    public void decodeOfNoCipherText_repliesNull() throws Exception {
        // Non-hex text, an odd digit count, a whole block that encode did not produce, and a map
        // with no data key each reply null.
        assertNull(call("decode", "not hex!"));
        assertNull(call("decode", "abc"));
        assertNull(call("decode", "00112233445566778899aabbccddeeff"));
        assertNull(host.send("ouo_cipher", "decode", Collections.emptyMap()).await());
    }
}
