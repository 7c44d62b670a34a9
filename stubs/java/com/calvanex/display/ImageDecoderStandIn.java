/*
 * Stand-in for the phone's image decoder where Robolectric's stands short: its BitmapFactory reads
 * a PNG's size but leaves outMimeType empty, which a device fills in. This reports image/png for
 * data that carries the PNG signature and otherwise decodes as Robolectric does.
 */
package com.calvanex.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ImageDecoderStandIn extends ShadowBitmapFactory {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
        Bitmap bitmap = ShadowBitmapFactory.decodeByteArray(data, offset, length, options);
        boolean png = length >= PNG.length;
        for (int i = 0; png && i < PNG.length; i++) png = data[offset + i] == PNG[i];
        if (options != null && png && options.outWidth > 0) options.outMimeType = "image/png";
        return bitmap;
    }
}
