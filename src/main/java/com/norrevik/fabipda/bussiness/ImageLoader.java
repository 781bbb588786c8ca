/*
 * Shows remote images in Fresco's SimpleDraweeView and sets up Fresco. Any URL without "http" in
 * it, and any failure while setting the URI, leaves the view with an empty URI instead of an
 * image. Fresco must be initialized, as the constructor does, before any SimpleDraweeView is
 * inflated or used.
 */
package com.norrevik.fabipda.bussiness;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImageLoader {

    public static void loadImage(String imageUrl, SimpleDraweeView drawee) {
        try {
            // The check only asks whether "http" appears anywhere in the string, so a null or
            // local path clears the view.
            if (imageUrl == null || !imageUrl.contains("http")) {
                drawee.setImageURI("");
            } else {
                drawee.setImageURI(Uri.parse(imageUrl));
            }
        } catch (Exception e) {
            e.printStackTrace();
            drawee.setImageURI("");
        }
    }

    public ImageLoader(Context context) {
        Fresco.initialize(context);
    }
}
