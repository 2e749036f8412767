// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

import cronto.crontosign.exceptions.CSException;
import cronto.crontosign.exceptions.CSInvalidInputException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A challenge for a device that shares the user key: its data is shown as a cryptogram, and the
 * device answers with an 8-digit code, the HMAC-SHA256 under the user key of the data followed by
 * the UTF-8 bytes of the device's feedback, truncated as in RFC 4226. This stand-in's own response
 * format is {@code CODE} (no feedback) or {@code CODE-FEEDBACK}, where the feedback is
 * {@code DEVICEID-PA}: the device ID in hex, the one-digit platform code, and {@code A} if the user
 * authorised or {@code R} if the user rejected on the device; for example
 * {@code 12345678-0011223344556677-2A}.
 */
public abstract class Challenge {

    private static final Pattern RESPONSE = Pattern.compile("(\\d{8})(?:-(([0-9A-Fa-f]+)-(\\d)([AR])))?");

    private final byte[] userKey;
    private final byte[] data;

    protected Challenge(byte[] userKey, byte[] data) {
        this.userKey = userKey.clone();
        this.data = data.clone();
    }

    public Cryptogram generateCryptogram(boolean withMetadata) throws CSException {
        return new Cryptogram(data);
    }

    public Response parseResponse(String response) throws CSException {
        Matcher parts = RESPONSE.matcher(response == null ? "" : response.trim());
        if (!parts.matches()) {
            throw new CSInvalidInputException("A response is an 8-digit code, optionally followed by -DEVICEID-PA");
        }
        String feedback = parts.group(2) == null ? "" : parts.group(2);
        boolean valid = expectedCode(feedback).equals(parts.group(1));
        if (feedback.isEmpty()) {
            return new Response(valid, null);
        }
        return new Response(valid, new Response.DeviceFeedback(Util.genDeviceID(parts.group(3)), "A".equals(parts.group(5)),
                Integer.parseInt(parts.group(4))));
    }

    byte[] getData() {
        return data.clone();
    }

    private String expectedCode(String feedback) throws CSException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(userKey, "HmacSHA256"));
            mac.update(data);
            byte[] hash = mac.doFinal(feedback.getBytes(StandardCharsets.UTF_8));
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8)
                    | (hash[offset + 3] & 0xff);
            return String.format("%08d", binary % 100_000_000);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CSException("Cannot compute the response: " + e.getMessage());
        }
    }
}
