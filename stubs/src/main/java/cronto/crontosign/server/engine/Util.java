// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

import cronto.crontosign.exceptions.CSException;
import cronto.crontosign.exceptions.CSInvalidInputException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Parses account and device identifiers from their hex form; a device ID may also be given in its
 * display form (hex groups joined by '-'). Decrypts the push notification ID that a device sends
 * when it registers for push notifications.
 */
public final class Util {

    private Util() {
    }

    public static AccountID genAccountID(String accountId) throws CSInvalidInputException {
        return new AccountID(parseHex(accountId));
    }

    public static DeviceID genDeviceID(String deviceId) throws CSInvalidInputException {
        return new DeviceID(parseHex(deviceId == null ? null : deviceId.replace("-", "")));
    }

    /**
     * The device encrypts its notification ID with AES-GCM (128-bit tag) under the key
     * HMAC-SHA256(userKey, device ID); initial vector and cipher text are hex. A wrong device or
     * user key fails the tag check and throws.
     */
    public static String decryptNotificationID(byte[] userKey, DeviceID deviceID, String initialVector,
            String encryptedNotificationID) throws CSException {
        byte[] iv = parseHex(initialVector);
        byte[] encrypted = parseHex(encryptedNotificationID);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(userKey, "HmacSHA256"));
            byte[] key = mac.doFinal(parseHex(deviceID.toString()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CSException("Cannot decrypt the notification ID: " + e.getMessage());
        }
    }

    static byte[] parseHex(String hex) throws CSInvalidInputException {
        if (hex == null || hex.isEmpty()) {
            throw new CSInvalidInputException("Empty identifier");
        }
        try {
            return HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException e) {
            throw new CSInvalidInputException("Not a hex identifier: " + hex);
        }
    }
}
