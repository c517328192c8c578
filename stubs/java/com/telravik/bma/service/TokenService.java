/*
 * Stand-in for the authenticator app's token service, which can't be had. It serves ITokenService
 * to a binder: getToken() gives a time-based one-time code (RFC 6238: HMAC-SHA1 over the 30 second
 * step, 8 digits) from a secret that it makes at its first call and keeps in its preferences.
 */
package com.telravik.bma.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenService extends Service {
    private final ITokenService.Stub m_binder = new ITokenService.Stub() {
        @Override
        public String getToken() {
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(secret(), "HmacSHA1"));
                byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
                int offset = hash[hash.length - 1] & 0xf;
                int code = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 100000000;
                return String.format("%08d", code);
            } catch (Exception e) {
                return null;
            }
        }
    };

    private byte[] secret() {
        SharedPreferences prefs = getSharedPreferences("authenticator", MODE_PRIVATE);
        String secret = prefs.getString("secret", null);
        if (secret == null) {
            byte[] bytes = new byte[20];
            new SecureRandom().nextBytes(bytes);
            secret = Base64.getEncoder().encodeToString(bytes);
            prefs.edit().putString("secret", secret).commit();
        }
        return Base64.getDecoder().decode(secret);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }
}
