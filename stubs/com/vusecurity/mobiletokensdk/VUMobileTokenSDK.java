/*
 * Stand-in for the soft-token SDK (com.vusecurity.mobiletokensdk) and its token server, a sign-in
 * service that can't be had here. Only the members the app calls, and no network: the stand-in
 * server issues random seeds and keeps this machine's clock. The one-time codes are RFC 6238 TOTP
 * (HMAC-SHA1, 30 s steps, 6 digits).
 */
package com.vusecurity.mobiletokensdk;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class VUMobileTokenSDK {
    private static final int _InvalidCodeAssociation = 101;
    private static final int _TimeSync = 103;
    private static final int _SeedBytes = 20;
    private static final long _StepSeconds = 30;
    private static final int _SyncEverySeconds = 3600;
    private static final SecureRandom _Random = new SecureRandom();

    private VUMobileTokenSDK() {
    }

    public static void getEncryptedSeed(String serverURL, String coupon, String isOtp, SeedCallback callback) {
        if (TextUtils.isEmpty(coupon)) {
            callback.onError(new ServerException(_InvalidCodeAssociation, "Invalid coupon"));
            return;
        }

        byte[] seed = new byte[_SeedBytes];
        _Random.nextBytes(seed);
        callback.onResultsAvailable(Base64.encodeToString(seed, Base64.NO_WRAP));
    }

    /**
     * The delta, in seconds, is the server's clock less this machine's; the stand-in server keeps
     * this machine's clock.
     */
    public static void getTimeDelta(String serverURL, boolean forceSync, String isOtp, TimeDeltaCallback callback) {
        if (TextUtils.isEmpty(serverURL)) {
            callback.onError(new ServerException(_TimeSync, "No server URL to synchronise with"));
            return;
        }

        // The stand-in server runs on this machine, so its clock is this machine's: no offset.
        callback.onResultsAvailable(0, _SyncEverySeconds);
    }

    /**
     * Keys the seed with the passcode (HMAC-SHA1), so another passcode gives another seed.
     */
    public static String decryptedSeed(String encryptedSeed, String passCode) {
        byte[] key = hmacSha1(passCode.getBytes(StandardCharsets.UTF_8), Base64.decode(encryptedSeed, Base64.DEFAULT));
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    public static String genTotp(String seed, long delta) {
        long step = (System.currentTimeMillis() / 1000 + delta) / _StepSeconds;
        byte[] hash = hmacSha1(Base64.decode(seed, Base64.DEFAULT), ByteBuffer.allocate(8).putLong(step).array());
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        return String.format(Locale.US, "%06d", binary % 1000000);
    }

    public static int getTotpTtl(long delta) {
        return (int) (_StepSeconds - (System.currentTimeMillis() / 1000 + delta) % _StepSeconds);
    }

    private static byte[] hmacSha1(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
