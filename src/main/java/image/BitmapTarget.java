package image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

/**
 * A Glide target of width x height; a null size loads the image at its original size.
 */
public class BitmapTarget extends CustomTarget<Bitmap> {

    public BitmapTarget(Integer width, Integer height) {
        super(width == null ? Target.SIZE_ORIGINAL : width, height == null ? Target.SIZE_ORIGINAL : height);
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
