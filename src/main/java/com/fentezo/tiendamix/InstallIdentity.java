/*
 * Gives the install a lasting device ID and a random secret, which MobileApiClient sends as
 * request headers. The secret sits in preferences only as AES-GCM ciphertext under an Android
 * Keystore key. encrypt writes a one-byte IV length, the IV and the ciphertext as Base64, and
 * decrypt reads that layout back. ensure runs for each new instance: it creates a missing ID and
 * keeps a readable secret, moves a plain secret into encrypted form, or writes a new one. A
 * Keystore or decryption failure leads to rotateIdentity, which replaces key, ID and secret
 * together.
 */
package com.fentezo.tiendamix;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class InstallIdentity {
    private static final String PREFS = "tiendamix_mobile_identity";
    private static final String KEY_ID = "installation_id";
    private static final String KEY_SECRET_ENC = "device_secret_enc_v2";
    private static final String KEY_SECRET_LEGACY = "device_secret";
    private static final String KEYSTORE_ALIAS = "tiendamix.device.identity.v2";

    /**
     * Preferences come from the application context, so instances built from any Context read and
     * write the same stored identity.
     */
    private final SharedPreferences prefs;

    public InstallIdentity(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A first start sends several requests at once, each with its own instance. One lock for
        // all of them lets only the first create the ID, key and secret that the others then read.
        synchronized (InstallIdentity.class) {
            ensure();
        }
    }

    private synchronized void ensure() {
        String id = prefs.getString(KEY_ID, "");
        if (id == null || id.isEmpty()) {
            prefs.edit().putString(KEY_ID, newInstallationId()).apply();
        }

        String encrypted = prefs.getString(KEY_SECRET_ENC, "");
        if (encrypted != null && !encrypted.isEmpty()) {
            try {
                // A secret that decrypts to fewer than 32 characters falls through here and is
                // replaced by the plain-text secret or a new one.
                if (decrypt(encrypted).length() >= 32) return;
            } catch (Exception ignored) {
                // A stored ciphertext that fails to decrypt is not repaired; the ID and secret are
                // replaced together.
                rotateIdentity();
                return;
            }
        }

        String legacy = prefs.getString(KEY_SECRET_LEGACY, "");
        // Migration keeps the plain secret's value and the existing ID. Only the stored form
        // changes, and the plain entry is removed in the same edit.
        if (legacy != null && legacy.length() >= 32) {
            try {
                prefs.edit()
                        .putString(KEY_SECRET_ENC, encrypt(legacy))
                        .remove(KEY_SECRET_LEGACY)
                        .apply();
                return;
            } catch (Exception ignored) {
                rotateIdentity();
                return;
            }
        }

        try {
            prefs.edit()
                    .putString(KEY_SECRET_ENC, encrypt(newSecret()))
                    .remove(KEY_SECRET_LEGACY)
                    .apply();
        } catch (Exception ignored) {
            rotateIdentity();
        }
    }

    // The previous secret could not be trusted or decrypted. Create a new
    // identity in a single edit so the next API call never sends an ID from
    // one installation with a secret from another.
    private synchronized void rotateIdentity() {
        try {
            // Deleting the key first makes key() generate a fresh one, so the new secret is not
            // encrypted under the key that just failed.
            deleteKeystoreKey();
            String newId = newInstallationId();
            String encrypted = encrypt(newSecret());
            prefs.edit()
                    .putString(KEY_ID, newId)
                    .putString(KEY_SECRET_ENC, encrypted)
                    .remove(KEY_SECRET_LEGACY)
                    .apply();
        } catch (Exception e) {
            // If even a fresh key cannot encrypt, the exception reaches whoever built the instance
            // or asked for the secret.
            throw new IllegalStateException("Android Keystore no pudo proteger la identidad de la app.", e);
        }
    }

    /**
     * Needs no lock and creates nothing, because the constructor's ensure has already stored an
     * ID.
     */
    public String id() {
        String id = prefs.getString(KEY_ID, "");
        return id == null ? "" : id;
    }

    public synchronized String secret() {
        String encrypted = prefs.getString(KEY_SECRET_ENC, "");
        if (encrypted == null || encrypted.isEmpty()) {
            // Covers the encrypted secret having been removed after this instance was built.
            ensure();
            encrypted = prefs.getString(KEY_SECRET_ENC, "");
        }
        try {
            return decrypt(encrypted == null ? "" : encrypted);
        } catch (Exception e) {
            // Last safety net: do not let a Keystore/decryption failure break
            // the mobile API; rotate the identity and try once more.
            rotateIdentity();
            try {
                // A second failure after rotation is thrown, so the caller gets an exception
                // rather than an empty secret.
                return decrypt(prefs.getString(KEY_SECRET_ENC, ""));
            } catch (Exception inner) {
                throw new IllegalStateException("No se pudo recuperar la identidad segura.", inner);
            }
        }
    }

    private void deleteKeystoreKey() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias(KEYSTORE_ALIAS)) store.deleteEntry(KEYSTORE_ALIAS);
        } catch (Exception ignored) {
        }
    }


    /**
     * Reuses the key under the alias, or else creates an AES key limited to GCM without padding.
     * Randomized encryption is required, so the cipher picks its own IV on every encrypt and
     * encrypt reads it back with getIV.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEYSTORE_ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) store.getEntry(KEYSTORE_ALIAS, null);
            return entry.getSecretKey();
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    private String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        ByteBuffer buffer = ByteBuffer.allocate(1 + iv.length + encrypted.length);
        // Byte 0 holds the IV length, then come the IV and the ciphertext with its GCM tag. For a
        // 96-character secret, a 12-byte IV and a 16-byte tag, that is 1 + 12 + 96 + 16 = 125
        // bytes before Base64.
        buffer.put((byte) iv.length).put(iv).put(encrypted);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    private String decrypt(String encoded) throws Exception {
        byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
        if (payload.length < 14) throw new IllegalArgumentException("Identidad cifrada inválida.");
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int ivLength = buffer.get() & 0xff;
        // The IV may be 12 to 32 bytes long, and at least one byte must follow it. The minimum of
        // 14 is one length byte plus a 12-byte IV plus one byte, so a garbled value fails here
        // with a clear message.
        if (ivLength < 12 || ivLength > 32 || buffer.remaining() <= ivLength) {
            throw new IllegalArgumentException("IV inválido.");
        }
        byte[] iv = new byte[ivLength];
        buffer.get(iv);
        byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match what encryption produced, or doFinal fails and the
        // caller rotates the identity.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private String newInstallationId() {
        return "and-" + UUID.randomUUID();
    }

    private String newSecret() {
        // 48 random bytes become 96 hex characters, well above the 32-character minimum that
        // ensure checks.
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format("%02x", value & 0xff));
        }
        return builder.toString();
    }
}
