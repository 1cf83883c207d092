package app.commons;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The start: plays the Flutter host, makes one call on each of the four channels and prints each
 * call with its reply. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompletingMediaScanner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        FlutterHost host = new FlutterHost();
        byte[] png = FlutterHost.image(40, 30, Bitmap.CompressFormat.PNG);

        print(host, "image", "decodeImageInfo", Collections.singletonMap("byteData", png));
        print(host, "ouo_cipher", "encode", Collections.singletonMap("data", "hello"));
        print(host, "permission_requester", "checkCameraAuthorization", null);
        print(host, "gallery_saver", "saveImageToGallery", png);
    }

    private static void print(FlutterHost host, String channel, String method, Object arguments) throws Exception {
        Object reply = host.send(channel, method, arguments).await();
        System.out.println(channel + "." + method + " -> " + reply);
    }
}
