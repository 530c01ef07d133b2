package com.fentezo.tiendamix;

/**
 * Tells a file's real type from its first bytes, whatever name or Content-Type it came with.
 */
public final class SecureFileValidator {
    private SecureFileValidator() {}

    /**
     * One of AppConfig.SAFE_UPLOAD_MIME_TYPES (PDF, JPEG, PNG, WEBP), or null for anything else.
     */
    public static String detectMime(byte[] header) {
        if (header == null) return null;
        if (startsWith(header, 0, '%', 'P', 'D', 'F', '-')) return "application/pdf";
        if (startsWith(header, 0, 0xFF, 0xD8, 0xFF)) return "image/jpeg";
        if (startsWith(header, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) return "image/png";
        // RIFF, four bytes of size, then WEBP.
        if (startsWith(header, 0, 'R', 'I', 'F', 'F') && startsWith(header, 8, 'W', 'E', 'B', 'P')) return "image/webp";
        return null;
    }

    private static boolean startsWith(byte[] data, int offset, int... magic) {
        if (data.length < offset + magic.length) return false;
        for (int i = 0; i < magic.length; i++) {
            if ((data[offset + i] & 0xff) != magic[i]) return false;
        }
        return true;
    }
}
