package com.fentezo.tiendamix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a notification's picture with the same rules as AppBrand's logo: trusted store URLs only,
 * no redirects, a 2xx image response, at most 2 MiB. It blocks, so it runs off the main thread.
 */
public final class SecureNotificationImageLoader {
    private static final long MAX_IMAGE_BYTES = 2L * 1024L * 1024L;

    private SecureNotificationImageLoader() {}

    /**
     * The decoded image, or null on any failure.
     */
    public static Bitmap load(String url) {
        if (!AppConfig.isTrustedStoreUrl(url)) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.trim()).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(9000);
            connection.setRequestProperty("Accept", "image/png,image/jpeg,image/webp;q=0.9,*/*;q=0.1");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) return null;
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("image/")) return null;
            if (connection.getContentLengthLong() > MAX_IMAGE_BYTES) return null;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                long total = 0;
                int read;
                while ((read = input.read(chunk)) != -1) {
                    total += read;
                    if (total > MAX_IMAGE_BYTES) return null;
                    output.write(chunk, 0, read);
                }
                byte[] bytes = output.toByteArray();
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
