package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.charset.Charset;

class DmccUtils {
    private DmccUtils() {
    }

    static String retrieveStringFromDmccResponse(DmccResponse response,
                                                 Charset charset) {
        // Throws NullPointerException for an error response, whose binary data is null.
        return new String(response.getBinaryData(), charset);
    }

    /**
     * Use this method to get bitmap in RGB_565 format.
     *
     * @param response response from the reader
     * @return image data RGB_565
     */
    static Bitmap retrieveImageFromDmccResponse(DmccResponse response) {
        byte[] imageData = response.getBinaryData();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // decodeByteArray returns null when the bytes are not a decodable image, and RGB_565 is
        // only a preference.
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
    }
}
