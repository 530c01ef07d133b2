package com.fentezo.tiendamix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Fetches a notification's picture with the same rules as AppBrand's logo (AppBrand.fetchImage):
 * trusted store URLs only, no redirects, a 2xx image response, at most 2 MiB. It blocks, so it runs
 * off the main thread.
 */
public final class SecureNotificationImageLoader {
    private static final long MAX_IMAGE_BYTES = 2L * 1024L * 1024L;

    private SecureNotificationImageLoader() {}

    /**
     * The decoded image, or null on any failure.
     */
    public static Bitmap load(String url) {
        if (!AppConfig.isTrustedStoreUrl(url)) return null;
        try {
            byte[] bytes = AppBrand.fetchImage(url.trim(), MAX_IMAGE_BYTES);
            return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ignored) {
            return null;
        }
    }
}
