package app.commons;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.commons.plugins.GallerySaverPlugin;
import app.commons.plugins.ImageInfoPlugin;
import app.commons.plugins.OuoCipherPlugin;
import app.commons.plugins.PermissionRequesterPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

/**
 * Plays the Flutter host for the example and the tests: an engine on a FragmentActivity with the
 * four plug-ins registered as an app's plugin registrant does, and the Activity attached.
 */
public class FlutterHost {
    public final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    public final FlutterEngine engine = new FlutterEngine(activity);

    public FlutterHost() {
        engine.addPlugin(new GallerySaverPlugin());
        engine.addPlugin(new ImageInfoPlugin());
        engine.addPlugin(new OuoCipherPlugin());
        engine.addPlugin(new PermissionRequesterPlugin());
        engine.attachToActivity(activity);
    }

    /** A blank width x height image in the given format. */
    public static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    /** Sends a Dart-side call on com.wecut.commons/{channel}. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        engine.getDartExecutor().send("com.wecut.commons/" + channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /**
     * A channel's reply: its value once it has come; idling the main looper lets pending work finish.
     * As the engine's reply does, it takes one answer only.
     */
    public static class Reply implements MethodChannel.Result {
        public boolean done;
        public boolean notImplemented;
        public Object value;

        @Override
        public void success(Object result) {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
            value = result;
        }

        @Override
        public void notImplemented() {
            done = true;
            notImplemented = true;
        }

        public Object await() throws InterruptedException {
            for (int i = 0; i < 1000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!done) {
                    Thread.sleep(10);
                }
            }
            if (!done) {
                throw new AssertionError("no reply");
            }
            return value;
        }
    }
}
