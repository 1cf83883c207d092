/*
 * Encrypts and decrypts strings for Dart through CipherUtils. "encode" turns the "data" string
 * into bytes with the platform default charset, which is UTF-8 on Android. It runs them through
 * aesCipher with a key from deriveKey and a constant 16-character byte string, and answers hex.
 * "decode" runs the same steps in reverse: hex to bytes, aesCipher with the flag set to false,
 * then bytes to a string. Any exception is answered with null. The activity callbacks do nothing;
 * only the engine callbacks create and release the channel.
 */
package app.commons.plugins;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.util.CipherUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

public class OuoCipherPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    public MethodChannel channel;

    public final void setupChannel(Activity activity, BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "com.wecut.commons/ouo_cipher");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // No activity is needed, so null is passed for it.
        setupChannel(null, flutterPluginBinding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull Result result) {
        // A null method name is answered before the switch, which would throw on a null string.
        if (methodCall.method == null) {
            result.notImplemented();
            return;
        }
        switch (methodCall.method) {
            case "encode":
                try {
                    String data = methodCall.argument("data");
                    // The flag true selects this direction; decode passes false with the same
                    // password, salt, 128 argument and byte string, and a change to any of them on
                    // one side only breaks round trips.
                    byte[] encrypted = CipherUtils.aesCipher(true, CipherUtils.deriveKey("YOUR_CIPHER_PASSWORD", CipherUtils.fromHex("5f92a20fb93533df53f7f7cd76cc6d74"), 128), "7KryueAXeCRNWx1k".getBytes(), data.getBytes());
                    result.success(CipherUtils.toHex(encrypted));
                } catch (Exception e) {
                    // Any failure, such as a missing "data" argument throwing on getBytes, is
                    // answered with null rather than an error.
                    result.success(null);
                }
                break;
            case "decode":
                try {
                    String data = methodCall.argument("data");
                    byte[] key = CipherUtils.deriveKey("YOUR_CIPHER_PASSWORD", CipherUtils.fromHex("5f92a20fb93533df53f7f7cd76cc6d74"), 128);
                    // The input must be the hex text that encode produced; what fromHex does with
                    // malformed text surfaces as an exception and a null reply.
                    byte[] decrypted = CipherUtils.aesCipher(false, key, "7KryueAXeCRNWx1k".getBytes(), CipherUtils.fromHex(data));
                    result.success(new String(decrypted));
                } catch (Exception e) {
                    result.success(null);
                }

                break;
            default:
                result.notImplemented();
        }
    }
}
