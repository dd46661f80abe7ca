package io.pellatro.mapwizesdk.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Pairs a name with a base64 image string that is decoded on demand.
 */
public class NamedImage {
    private String name;
    private String encodedImage;

    NamedImage(String name, String encodedImage) {
        this.name = name;
        this.encodedImage = encodedImage;
    }

    /**
     *
     * @return name of this NamedImage object.
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @return a bitmap version of this NamedImage object. In case of null encodedImage parameter, the method will return null.
     */
    public Bitmap getBitmap() {
        // Decodes anew on every call, because the bitmap is not kept.
        if (encodedImage == null) return null;
        // Uses the same prefix handling as Place: the text after "base64,", or from index 6 when
        // that marker is absent.
        String base64 = encodedImage.substring(encodedImage.indexOf("base64,") + 7);
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
}
