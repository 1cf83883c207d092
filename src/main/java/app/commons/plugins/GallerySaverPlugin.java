/*
 * Saves videos and images into the device gallery on behalf of Dart code over a method channel.
 * onMethodCall routes a file path or raw image bytes to a save method. On Android Q and later the
 * save inserts a MediaStore row under DCIM/Camera and writes through the resolver's stream;
 * earlier versions write a file into the StoragePaths directory. After writing, scanAndReply runs
 * a media scan and answers true, while any IOException from validation or writing is caught in
 * onMethodCall and answered false. The activity field, kept current by the lifecycle callbacks,
 * supplies the content resolver and the storage directory for each save.
 */
package app.commons.plugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.util.StoragePaths;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GallerySaverPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Created by initChannel and set to null by teardownChannel, so it is non-null only while the
     * plugin is attached to an engine.
     */
    public MethodChannel channel;
    /**
     * Null whenever no activity is attached, for example during a configuration change; the save
     * methods read it for the content resolver and the StoragePaths directory.
     */
    public Activity activity;

    //初始化Channel和Activity的引用
    public final void initChannel(BinaryMessenger messenger, Activity activity) {
        this.activity = activity;
        // The channel name must match the name used on the Dart side, or calls never reach this
        // handler.
        channel = new MethodChannel(messenger, "com.wecut.commons/gallery_saver");
        channel.setMethodCallHandler(this);
    }

    //释放Channel和Activity的引用
    public final void teardownChannel() {
        this.activity = null;
        // The handler is cleared before the channel reference is dropped, so the messenger stops
        // dispatching to this instance.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        this.activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // initChannel stores the activity field's current value back into itself;
        // onAttachedToActivity replaces it later.
        initChannel(flutterPluginBinding.getBinaryMessenger(), activity);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // onReattachedToActivityForConfigChanges restores the field, so a save that starts between
        // the two callbacks sees null.
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        this.activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        teardownChannel();
    }

    @Override
    public void onMethodCall(MethodCall methodCall, @NonNull Result result) {
        // Only IOException is turned into a false reply; any other exception from a save leaves
        // this handler.
        switch (methodCall.method) {
            case "saveVideoFileToGallery":
                // The whole call argument is the path string itself, not a map of named arguments.
                String videoPath = methodCall.arguments();
                try {
                    saveVideoFileToGallery(videoPath, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(false);
                }
                break;
            case "saveImageToGallery":
                // The argument is the encoded image bytes, written unchanged to the new entry.
                byte[] imageData = methodCall.arguments();
                try {
                    saveImageToGallery(imageData, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(false);
                }
                break;
            case "saveImageFileToGallery":
                String imagePath = methodCall.arguments();
                try {
                    saveImageFileToGallery(imagePath, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(false);
                }
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * 保存视频文件到相册
     *
     * @param videoPath 视频路径
     * @param result    结果回调
     * @throws IOException IO异常
     */
    public final void saveVideoFileToGallery(String videoPath, final Result result) throws IOException {

        // A null or empty path fails here, before any MediaStore row or file is created.
        if (TextUtils.isEmpty(videoPath)) {
            throw new IOException("视频路径不能为空");
        }
        // The name comes from the clock: if currentTimeMillis returns 1234 the file is 1234.mp4,
        // and two saves in the same millisecond get the same name.
        String videoName = System.currentTimeMillis() + ".mp4";
        saveFileToGallery(videoPath, videoName, true, result);
    }

    /**
     * 保存图片文件到相册
     *
     * @param imagePath 图片路径
     * @param result    结果回调
     * @throws IOException IO异常
     */
    public final void saveImageFileToGallery(String imagePath, final Result result) throws IOException {

        if (TextUtils.isEmpty(imagePath)) {
            throw new IOException("图片路径不能为空");
        }
        // The name always ends in .png, and saveFileToGallery labels the entry image/png, whatever
        // the source file's format.
        String fileName = System.currentTimeMillis() + ".png";
        saveFileToGallery(imagePath, fileName, false, result);
    }

    /**
     * 保存图片数据到相册
     *
     * @param imageData 图片数据
     * @param result    结果回调
     * @throws IOException IO异常
     */
    public final void saveImageToGallery(byte[] imageData, final Result result) throws IOException {

        // Both null and zero-length data are rejected, and onMethodCall answers false.
        if (imageData == null || imageData.length <= 0) {
            throw new IOException("图片数据不能为空");
        }
        OutputStream fos;
        String imageName = System.currentTimeMillis() + ".png";
        // The legacy branch writes to this path, and both branches pass it to scanAndReply.
        String path = StoragePaths.getDirectory(activity) + "/" + imageName;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
            // 图片数据
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.TITLE, imageName);
            // 最终相册视图中的路径
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
            Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            ContentResolver resolver = activity.getContentResolver();
            // insert returns the content Uri of the new row, or null when the row cannot be
            // created, which becomes an IOException.
            Uri insertUri = resolver.insert(external, values);
            if (insertUri != null) {
                fos = resolver.openOutputStream(insertUri);
                if (fos == null) {
                    throw new IOException("OutputStream is null");
                }
                // The finally block closes the stream even when the write throws; the exception
                // still reaches onMethodCall, which answers false.
                try {
                    fos.write(imageData);
                } finally {
                    fos.close();
                }
                // The reply is sent only after the media scan completes, not when the write
                // finishes.
                scanAndReply(path, result);
            } else {
                throw new IOException("MediaStore insert failed");
            }

        } else {
            // FileOutputStream creates the file or truncates an existing one before the bytes are
            // written.
            fos = new FileOutputStream(path);
            try {
                fos.write(imageData);
            } finally {
                fos.close();
            }
            scanAndReply(path, result);
        }
    }

    /**
     * Shared by the video and image-file saves: isVideo picks the MIME type and the MediaStore
     * collection. The destination stream is opened first, then the source is copied into it.
     */
    public final void saveFileToGallery(String filePath, String fileName, boolean isVideo, final Result result) throws IOException {
        // The source is checked before any MediaStore row is inserted, so a missing source leaves
        // no empty entry.
        if (!new File(filePath).exists()) {
            throw new IOException("Source file does not exist");
        }
        OutputStream fos;
        String path = StoragePaths.getDirectory(activity) + "/" + fileName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, isVideo ? "video/mp4" : "image/png");
            values.put(MediaStore.MediaColumns.TITLE, fileName);
            // 最终相册视图中的路径
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
            Uri external = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = activity.getContentResolver();
            Uri insertUri = resolver.insert(external, values);
            if (insertUri != null) {
                fos = resolver.openOutputStream(insertUri);
                if (fos == null) {
                    throw new IOException("OutputStream is null");
                }
            } else {
                throw new IOException("MediaStore insert failed");
            }
        } else {
            File f = new File(path);
            if (!f.exists()) {
                //noinspection ResultOfMethodCallIgnored
                f.createNewFile();
            }
            fos = new FileOutputStream(path);
        }

        // The nested finally blocks close the input inside and the output outside, so the
        // destination is closed even if opening or reading the source throws.
        try {
            InputStream fis = new FileInputStream(filePath);
            try {
                // Copies in chunks of at most 1444 bytes and writes only the count read, so a
                // 3000-byte file goes out as 1444, 1444 and 112 bytes; read returns -1 at the end.
                byte[] buffer = new byte[1444];
                int byteRead;
                while ((byteRead = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteRead);
                }
            } finally {
                fis.close();
            }
        } finally {
            fos.close();
        }
        scanAndReply(path, result);
    }

    /**
     * Passing null as the MIME type list lets the scanner work out the type from the file.
     */
    public final void scanAndReply(String path, Result result) {
        // the Activity of the save, which may detach before the scan completes
        final Activity host = activity;
        MediaScannerConnection.scanFile(host, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (host == null) {
                            return;
                        }
                        // The scan callback arrives off the main thread, so the reply is posted to
                        // the UI thread, where Flutter expects channel results.
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                result.success(true);
                            }
                        });
                    }
                });
    }
}
