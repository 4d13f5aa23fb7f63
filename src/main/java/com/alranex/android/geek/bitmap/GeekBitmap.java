/*
 * Loads an image URL into an ImageView through Glide, with an optional placeholder resource. The
 * code checks an empty URL and a destroyed activity itself before any Glide request is built.
 */
package com.alranex.android.geek.bitmap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

/**
 * Loads images (http or file:// urls) into ImageViews with Glide.
 */
public class GeekBitmap {

    public static void display(Context context, ImageView imageView, String url) {
        display(context, imageView, url, 0);
    }

    /**
     * Shows placeholderRes (when not 0) while loading and when the load fails. A null or empty
     * url shows only the placeholder, or leaves the view as it is without one. Nothing is loaded
     * for an activity that is already destroyed.
     */
    public static void display(Context context, ImageView imageView, String url, int placeholderRes) {
        // Glide does not start a load for a destroyed activity, so the method returns early and
        // the view stays unchanged.
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // An empty URL never reaches Glide; with a placeholder of 0 the view keeps whatever image
        // it already showed.
        if (TextUtils.isEmpty(url)) {
            if (placeholderRes != 0) {
                imageView.setImageResource(placeholderRes);
            }
            return;
        }
        // Glide.with(context) ties the request to the context's lifecycle.
        DrawableRequestBuilder<String> request = Glide.with(context).load(url);
        if (placeholderRes != 0) {
            // The same resource serves as both the loading image and the error image.
            request = request.placeholder(placeholderRes).error(placeholderRes);
        }
        request.into(imageView);
    }
}
