/*
 * Stand-in for the image cropper's view, which no registry serves: a small working replacement
 * with the members the app calls. It shows the image, keeps the aspect ratio it is given and
 * returns the largest centred crop of that ratio, scaled down to fit the requested size.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {
    private Bitmap image;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUriAsync(final Uri uri) {
        // The image is decoded on the main thread when this posted task runs, whereas the library
        // loads it in the background; a failed decode only clears the image.
        new Handler(Looper.getMainLooper()).post(() -> {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                image = BitmapFactory.decodeStream(in);
                setImageBitmap(image);
            } catch (Exception e) {
                image = null;
            }
        });
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = width * aspectRatioY / aspectRatioX;
        if (height > image.getHeight()) {
            height = image.getHeight();
            width = height * aspectRatioX / aspectRatioY;
        }
        Bitmap crop = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2,
                width, height);
        float scale = Math.min(1f, Math.min((float) reqWidth / width, (float) reqHeight / height));
        return scale < 1f ? Bitmap.createScaledBitmap(crop, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true) : crop;
    }
}
