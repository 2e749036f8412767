// Stand-in for the unserved library cronto.crontosign (Cronto signing server engine): only the members that this project calls.
package cronto.crontosign.server.engine;

import cronto.crontosign.exceptions.CSException;
import cronto.crontosign.exceptions.CSInvalidInputException;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A challenge for a device that shares the user key: its data is shown as a cryptogram, and the
 * device answers with an 8-digit code, the dynamically truncated HMAC-SHA256 of the data under the
 * key (as in RFC 4226). The stand-in responses carry no device feedback.
 */
public abstract class Challenge {

    private final byte[] userKey;
    private final byte[] data;

    protected Challenge(byte[] userKey, byte[] data) {
        this.userKey = userKey.clone();
        this.data = data.clone();
    }

    public Cryptogram generateCryptogram(boolean withMetadata) throws CSException {
        return new Cryptogram(data);
    }

    public Response parseResponse(String code) throws CSException {
        if (code == null || !code.trim().matches("\\d{8}")) {
            throw new CSInvalidInputException("A response code has 8 digits");
        }
        return new Response(expectedCode().equals(code.trim()));
    }

    byte[] getData() {
        return data.clone();
    }

    private String expectedCode() throws CSException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(userKey, "HmacSHA256"));
            byte[] hash = mac.doFinal(data);
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8)
                    | (hash[offset + 3] & 0xff);
            return String.format("%08d", binary % 100_000_000);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CSException("Cannot compute the response: " + e.getMessage());
        }
    }
}
