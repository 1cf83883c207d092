/*
 * Reads images from the Android MediaStore and hands them either to a Flutter MethodChannel.Result
 * as compressed bytes or to a FoldersCallback as a list of ImageFolder groups. Single images are
 * decoded either directly from a content URI or through Glide into a BitmapTarget. Compression
 * runs on the shared single-thread EXECUTOR, and replies are posted back to the UI thread. Folder
 * listings go through LoaderManager: FolderLoaderCallbacks creates an ImageCursorLoader from a
 * QueryArgs, or from the default query when none is given, and groups the returned rows by bucket.
 * scanFile and scanPath ask the media scanner to index new files.
 */
package app.util;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.transition.Transition;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import image.BitmapTarget;
import image.ImageFolder;

/**
 * Load system image content.
 */
@SuppressWarnings("all")
public class ImageLoader {

    /**
     * A single worker thread, so submitted decode and compress jobs from loadFullImage and
     * loadScaledImage run one at a time in submission order.
     */
    public final static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }

    /**
     * define a const query args
     */
    public static QueryArgs defaultQuery() {
        return buildDefaultQuery();
    }

    public static Uri getImageUri(Context context, String path) {
        Uri uri;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);
        // Only the first matching row is used if several rows share the same path.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.parse("content://media/external/images/media");
            cursor.close();
            return Uri.withAppendedPath(uri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (new File(path).exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                uri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                return uri;
            } else {
                return null;
            }
        }
    }

    public static void loadBitmap(
            final Context context,
            String path,
            final Integer width,
            final Integer height,
            final Integer format,
            final MethodChannel.Result result
    ) {
        // Loads through Glide into a BitmapTarget sized width x height, and answers the result
        // with encoded bytes on success or null on failure or clear. The replied flag makes a
        // later clear answer nothing once a reply has been sent.
        RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap().load(path);
        builder.into(new BitmapTarget(width, height) {
            // Glide clears the target once more when the Activity goes, after it has replied
            boolean replied;

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                super.onResourceReady(resource, transition);
                replied = true;
                final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                // format is an Integer and is unboxed here, so it must not be null; 1 selects PNG
                // and any other value selects JPEG, always at quality 100.
                final Bitmap.CompressFormat fmt = format == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                resource.compress(fmt, 100, compressed);
                result.success(compressed.toByteArray());
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                super.onLoadCleared(placeholder);
                if (!replied) {
                    result.success(null);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                replied = true;
                result.success(null);
            }
        });
    }

    public static void loadFullImage(
            final Activity activity,
            final String path,
            final MethodChannel.Result result
    ) {
        // All work, including the MediaStore lookup in getImageUri, runs on EXECUTOR, and every
        // reply is posted back through runOnUiThread.
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = getImageUri(activity, path);
                    if (uri != null) {
                        ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(uri, "r");
                        // The image is decoded at full size with no scaling. If decoding yields
                        // null, the compress call below throws and the catch replies null.
                        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
                        fd.close();
                        final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, compressed);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                result.success(compressed.toByteArray());
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                result.success(null);
                            }
                        });
                    }
                } catch (Exception e) {
                    // respond with null when loading fails
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.success(null);
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * load all of the image folders.
     */
    public static void loadImageFolders(Activity activity, final FoldersCallback callback) {

        // Uses loader id 0 and no QueryArgs, so ImageCursorLoader falls back to defaultQuery.
        // initLoader reuses a loader already registered under the same id instead of building a
        // new one.
        LoaderManager loaderManager = activity.getLoaderManager();

        loaderManager.initLoader(
                0,
                null,
                new FolderLoaderCallbacks(activity, callback));
    }

    /**
     * Load image folders with a custom query.
     *
     * @param activity activity
     * @param id       loader id
     * @param query    custom query, like sort by add time or must include “.jpg” in filename.
     * @param callback result loading photo
     */
    public static void loadImages(
            Activity activity,
            int id,
            QueryArgs query,
            final FoldersCallback callback
    ) {
        // The id keys the loader in the activity's LoaderManager. Reusing the id of an earlier
        // loader, including the 0 taken by loadImageFolders, reuses that loader and its query
        // instead of running this one.
        LoaderManager loaderManager = activity.getLoaderManager();
        loaderManager.initLoader(
                id,
                null,
                new FolderLoaderCallbacks(activity, callback, query));
    }

    /**
     * Loads the image at path scaled to width x height and returns it as PNG when format is 1, else JPEG.
     */
    public static void loadScaledImage(
            final Activity activity,
            final String path,
            final Integer width,
            final Integer height,
            final Integer format,
            final MethodChannel.Result result
    ) {
        // The URI is resolved synchronously before Glide starts. The memory cache is skipped but
        // results are kept in the disk cache, so a repeated request for the same size can be
        // served from disk.
        Glide.with(activity).asBitmap()
                .load(getImageUri(activity,path))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(
                new BitmapTarget(width, height) {

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                        result.success(null);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        result.success(null);
                    }

                    @Override
                    public void onResourceReady(
                            Bitmap resource,
                            Transition<? super Bitmap> transition
                    ) {
                        super.onResourceReady(resource, transition);
                        // Compression is moved off the thread Glide delivered on, onto EXECUTOR,
                        // and the reply then goes back to the UI thread. Any exception thrown
                        // while replying is swallowed.
                        EXECUTOR.submit(new Runnable() {
                            @Override
                            public void run() {
                                final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                                final Bitmap.CompressFormat fmt = format == 1 ?
                                        Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                                resource.compress(fmt, 100, compressed);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            result.success(compressed.toByteArray());
                                        } catch (Exception e) {
                                            // ignore
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * Asks the media scanner to index the file.
     */
    public static void scanFile(Context context, File file) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(scanIntent);
    }

    public static void scanPath(Context context, String path) {
        // A null path is ignored and nothing is broadcast.
        if (path != null)
            scanFile(context, new File(path));
    }

    /**
     * When true, onLoadFinished logs each loader and cursor it receives.
     */
    public static boolean DEBUG = false;
    /**
     * The default columns. onLoadFinished reads _id, _data, bucket_id, bucket_display_name,
     * date_added and mime_type by name, so a custom projection missing any of these makes
     * getColumnIndexOrThrow throw.
     */
    public static String[] PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE
    };

    /**
     * Bridges LoaderManager and FoldersCallback: it creates the cursor loader from the stored
     * query and turns each finished cursor into a folder list. A null query means the default
     * query.
     */
    public static class FolderLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        public FoldersCallback callback;
        public Context context;
        public QueryArgs query;

        /**
         * Uses the default query.
         */
        public FolderLoaderCallbacks(
                Context context,
                FoldersCallback callback
        ) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Uses a custom query.
         */
        public FolderLoaderCallbacks(
                Context context,
                FoldersCallback callback,
                QueryArgs query
        ) {
            this.context = context;
            this.callback = callback;
            this.query = query;
        }

        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new ImageCursorLoader(this.context, this.query);
        }

        /**
         * Groups cursor rows into one ImageFolder per bucket, plus an "ALL" folder holding every
         * row, placed first. Folders with no photos or an empty name are then dropped. A null
         * cursor produces no callback. An empty cursor leaves "ALL" with no photos, so it is
         * dropped and the callback receives an empty list.
         */
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
            if (DEBUG) {
                Log.d("ImageLoader", cursorLoader + "---" + data);
            }

            if (data != null) {
                List<ImageFolder> folders = new ArrayList<>();
                ImageFolder allFolder = new ImageFolder();
                allFolder.setName("All Image");
                allFolder.setId("ALL");
                // Rewinds to before the first row, so a cursor delivered again after earlier reads
                // is still walked from the start.
                data.moveToPosition(-1);

                while (data.moveToNext()) {
                    int id = data.getInt(data.getColumnIndexOrThrow("_id"));
                    String bucketId = data.getString(data.getColumnIndexOrThrow("bucket_id"));
                    String name = data.getString(data.getColumnIndexOrThrow("bucket_display_name"));
                    String path = data.getString(data.getColumnIndexOrThrow("_data"));
                    String mime = data.getString(data.getColumnIndexOrThrow("mime_type"));
                    ImageFolder folder = new ImageFolder();
                    folder.setId(bucketId);
                    folder.setName(name);
                    // Matching an existing bucket relies on ImageFolder's equals for a folder
                    // built with the same id and name. Only the first row seen for a bucket sets
                    // its cover path and date added, so with the default newest-first sort the
                    // cover is the newest image.
                    if (!folders.contains(folder)) {
                        folder.setCoverPath(path);
                        folder.addPhoto(id, path, mime);
                        folder.setDateAdded(data.getLong(data.getColumnIndexOrThrow("date_added")));
                        folders.add(folder);
                    } else {
                        ImageFolder photoDirectory = folders.get(folders.indexOf(folder));
                        photoDirectory.addPhoto(id, path, mime);
                    }

                    allFolder.addPhoto(id, path, mime);
                }

                if (allFolder.getPhotoPaths().size() > 0) {
                    // The "ALL" cover is its first added photo, which follows the cursor order.
                    allFolder.setCoverPath(allFolder.getPhotoPaths().get(0));
                }

                folders.add(0, allFolder);
                List<ImageFolder> skippedFolders = new ArrayList<>();

                for (ImageFolder candidate : folders) {

                    if (candidate.getPhotoPaths() == null || candidate.getPhotoPaths().isEmpty()) {
                        skippedFolders.add(candidate);
                        continue;
                    }

                    if (TextUtils.isEmpty(candidate.getName())) {
                        skippedFolders.add(candidate);
                        continue;
                    }

                    if (TextUtils.isEmpty(candidate.getId())) {
                        // A folder with a name but no id gets the name's hashCode as its id, e.g.
                        // name "a" gives id "97".
                        candidate.setId("" + candidate.getName().hashCode());
                    }

                }
                // Removals are collected and applied after the loop because removing from folders
                // inside the for-each would throw ConcurrentModificationException.
                folders.removeAll(skippedFolders);

                if (this.callback != null) {
                    this.callback.onFoldersLoaded(folders);
                }
            }
        }

        public void onLoaderReset(Loader<Cursor> cursorLoader) {
        }
    }

    public interface FoldersCallback {
        void onFoldersLoaded(List<ImageFolder> folders);
    }

    public static class QueryArgs {

        public String projection[];
        public String selection;
        public String selectionArgs[];
        public String sortOrder;

        /**
         * Arguments come in the order projection, sortOrder, selection, selectionArgs, which
         * differs from the field order. Null values reach the CursorLoader unchanged, so a null
         * projection asks for all columns and a null selection for all rows.
         */
        public QueryArgs(String[] projection,
                         String sortOrder,
                         String selection,
                         String[] selectionArgs) {
            this.setProjection(projection);
            this.setSelection(selection);
            this.setSelectionArgs(selectionArgs);
            this.setSortOrder(sortOrder);
        }

        public String[] getProjection() {
            return projection;
        }

        public String getSelection() {
            return selection;
        }

        public String[] getSelectionArgs() {
            return selectionArgs;
        }

        public String getSortOrder() {
            return sortOrder;
        }

        public void setProjection(String[] projection) {
            this.projection = projection;
        }

        public void setSelection(String selection) {
            this.selection = selection;
        }

        public void setSelectionArgs(String[] selectionArgs) {
            this.selectionArgs = selectionArgs;
        }

        public void setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
        }
    }

    @SuppressWarnings("all")
    public static QueryArgs buildDefaultQuery() {
        // Selects JPEG, PNG and WebP images, newest first; each of the three '?' placeholders is
        // filled by the argument at the same position.
        return new QueryArgs(
                PROJECTION,
                MediaStore.Images.Media.DATE_ADDED + " DESC",
                "mime_type=? or mime_type=? or mime_type=?",
                new String[]{"image/jpeg", "image/png", "image/webp"});
    }

    @SuppressWarnings("all")
    public static class ImageCursorLoader extends CursorLoader {
        /**
         * Queries external images with the given query, or the default one when it is null.
         */
        public ImageCursorLoader(Context context, QueryArgs query) {
            super(context);
            // A null query, as passed by the two-argument FolderLoaderCallbacks constructor, is
            // replaced by the default query.
            if (query == null) {
                query = defaultQuery();
            }
            setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            setProjection(query.getProjection());
            setSortOrder(query.getSortOrder());
            setSelection(query.getSelection());
            setSelectionArgs(query.getSelectionArgs());
        }
    }

}
