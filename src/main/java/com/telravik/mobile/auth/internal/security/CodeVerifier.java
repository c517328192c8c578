/*
 * The PKCE code verifier of one login flow. Its nonce goes to the login page; an auth token the
 * page sends back encrypted is opened with a key made from the same nonce: AES-GCM under the
 * SHA-256 of the nonce, the token being base64url of the 12-byte IV followed by the cipher text.
 * Logs get the nonce hidden through hideIn.
 */
package com.telravik.mobile.auth.internal.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CodeVerifier {
    private final String nonce;

    public CodeVerifier(String nonce) {
        this.nonce = nonce;
    }

    public static CodeVerifier create() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return new CodeVerifier(Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * @return the text with the nonce hidden, for a log
     */
    public String hideIn(String text) {
        return text.replace(nonce, "<code verifier>");
    }

    public String decrypt(String encryptedToken) throws GeneralSecurityException {
        byte[] data = Base64.decode(encryptedToken, Base64.URL_SAFE);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(nonce.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(Arrays.copyOfRange(data, 12, data.length)), StandardCharsets.UTF_8);
    }
}
