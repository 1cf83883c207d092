/*
 * Reports the pixel size of encoded image bytes sent from Dart without decoding the pixels.
 * onMethodCall reads the "byteData" argument and passes it to decodeImageInfo, which answers a
 * JSON string of width and height, or to decodeImageWidth, which answers only the width. Both read
 * only the image header through BitmapFactory and signal missing or unreadable data with null or
 * -1.
 */
package app.commons.plugins;

import android.content.Context;
import android.graphics.BitmapFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ImageInfoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {


    public MethodChannel channel;

    /**
     * With inJustDecodeBounds set, decodeByteArray fills only outWidth and outHeight and leaves
     * them at -1 when the bytes cannot be read; a 640 by 480 image gives
     * {"width":640,"height":480}.
     */
    public static String decodeImageInfo(byte[] byteData) {
        if (byteData == null) {
            return null;
        }
        String size = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(byteData, 0, byteData.length, options);
        int width = options.outWidth, height = options.outHeight;
        if ((width != -1) && (height != -1)) {
            size = buildSizeJson(width, height);
        }

        return size;
    }

    /**
     * Built by string concatenation, which needs no escaping because both values are integers.
     */
    public static String buildSizeJson(int width, int height) {
        return "{\"width\":" + width + ",\"height\":" + height + '}';
    }

    /**
     * Same bounds-only decode as decodeImageInfo; null or unreadable bytes give -1.
     */
    public static int decodeImageWidth(byte[] byteData) {
        if (byteData == null) {
            return -1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(byteData, 0, byteData.length, options);
        int width = options.outWidth;
        if (width != -1) {
            return width;
        }
        return -1;
    }

    public final void setupChannel(Context context, BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "com.wecut.commons/image");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The engine's DartExecutor serves as the messenger that carries the channel's messages.
        setupChannel(binding.getApplicationContext(), binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "decodeImageInfo": {
                byte[] byteData = null;
                try {
                    // A failed argument read, such as a value of the wrong type, is logged and
                    // leaves byteData null, so the reply is null here and -1 for decodeImageWidth.
                    byteData = call.argument("byteData");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                result.success(decodeImageInfo(byteData));
                break;
            }
            case "decodeImageWidth": {
                byte[] byteData = null;
                try {
                    byteData = call.argument("byteData");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                result.success(decodeImageWidth(byteData));
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
