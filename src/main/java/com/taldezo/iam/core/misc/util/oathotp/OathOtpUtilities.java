package com.taldezo.iam.core.misc.util.oathotp;

import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.io.BaseEncoding;
import com.google.common.net.UrlEscapers;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper methods for OTPs(One-time passwords) based on HMACSHA1 (OATH-OTP)
 *
 */
public final class OathOtpUtilities {

    /** Logger of this class. */
    private static final ELogger LOG = ELoggerFactory.getLogger(OathOtpUtilities.class);

    /**
     * Recommended minimum size of the shared secret in bytes.
     */
    private static final int SHA1_MIN_KEYSIZE_BYTES = 20;

    /**
     * Name of the used HMAC algorithm.
     */
    private static final String HMACSHA1 = "HMACSHA1";

    /**
     * Duration of one time slot of TOTP (in seconds).
     */
    public static final int TIME_SLOT_SECONDS = 30;

    /**
     * Size of the shared secret in bytes.
     */
    public static final int SHARED_SECRET_SIZE_IN_BYTES = SHA1_MIN_KEYSIZE_BYTES;

    private static final SecureRandom RANDOM = SeededSecureRandom.getInstance();

    /**
     * Util class, do not call constructor.
     */
    private OathOtpUtilities() {
        // Throwing here also stops instantiation through reflection.
        throw new AssertionError();
    }

    /*
     * ********************************************************************************************************************** 
     * OTP algorithm
     * **********************************************************************************************************************
     */

    /**
     * Truncate the HMAC output to an HOTP value.
     * <p>
     * Attention: This algorithm returns a String, not a number! Shorter codes are padded with leading zeros.
     * </p>
     *
     * @param digits
     *            number of digits in result
     * @param hmacOutput
     *            20 byte input
     * @return
     *            code with the given number of digits
     * @throws TokenVerifierException in case of validation errors
     */
    public static String truncate(int digits, byte[] hmacOutput)  throws TokenVerifierException{

        /*
         * Checking for illegal values...
         */
        if (hmacOutput == null || hmacOutput.length != SHA1_MIN_KEYSIZE_BYTES) {
            throw new TokenVerifierException("Illegal length of hmac output");
        }

        // The upper bound of 9 keeps tenPow within int range; 10^10 would overflow.
        if (digits < 1 || digits > 9) {
            throw new TokenVerifierException("Illegal length of otp, digits=" + digits + " Recommended: 6-9 digits");
        }

        /*
         * End.
         */

        /*
         * Getting the midle 4 bytes...
         */
        final int offset = hmacOutput[19] & 0x0F;
        // The low nibble of the last byte gives an offset of 0 to 15, so the four bytes read end
        // at index 18 at most, inside the 20-byte input. Clearing the top bit with 0x7F keeps the
        // code non-negative.
        final byte b1 = (byte) (hmacOutput[offset] & 0x7F);
        final byte b2 = hmacOutput[offset + 1];
        final byte b3 = hmacOutput[offset + 2];
        final byte b4 = hmacOutput[offset + 3]; // Least significant byte

        // Bytes are sign-extended when shifted, so b2 to b4 are masked back to 8 bits. b1 needs no
        // mask because its top bit is already cleared.
        int code = b1 << 24 | (b2 << 16) & 0x00FF0000 | (b3 << 8) & 0x0000FF00 | b4 & 0x000000FF;
        /*
         * End.
         */

        /*
         * Building the OTP
         */
        int codeModTenPow = code % tenPow(digits);

        String otp = Integer.toString(codeModTenPow);

        // Example: code 1234567 with 6 digits gives 234567; code 12345 with 6 digits gives
        // "012345" after padding.
        int numZeros = digits - otp.length();
        while (numZeros-- > 0) {
            otp = "0" + otp;
        }

        return otp;
    }

    /**
     * Calculate the full OTP code for a sequence number.
     *
     * @param mac
     *            Mac object used to calculate the HMAC code
     * @param challenge
     *            sequence number
     * @return the full HMAC OTP code
     */
    public static byte[] calculateFullCode(Mac mac, Long challenge) {

        // The challenge becomes 8 bytes big-endian; for example, 1 gives seven zero bytes followed
        // by 0x01. A null challenge fails on unboxing.
        byte[] ch = encodeLong(challenge);

        // doFinal also resets the Mac, so the same instance can be reused for the next challenge.
        return mac.doFinal(ch);
    }

    /**
     * Inits a new {@link Mac} instance.
     *
     * @param sharedKey
     *            The shared key for calculating the OTP
     * @return {@link Mac} object
     * @throws OathOtpException if initializing the MAC object has failed
     *
     */
    public static Mac initMac(byte[] sharedKey) throws OathOtpException {
        // init HMAC
        if (sharedKey == null) {
            // A null key is thrown as an unchecked error. Keys shorter than the recommended size
            // are only logged below, not rejected.
            throw new IllegalArgumentException("No " + "shared Key found.");
        }
        if (sharedKey.length < SHA1_MIN_KEYSIZE_BYTES) {
            LOG.info("Shared key size is smaller (" + sharedKey.length + ") than recommended (" + SHA1_MIN_KEYSIZE_BYTES + ").");
        }

        try {
            Mac mac = Mac.getInstance(HMACSHA1);
            // An empty key is rejected by SecretKeySpec with an IllegalArgumentException, which is
            // not wrapped in OathOtpException.
            mac.init(new SecretKeySpec(sharedKey, HMACSHA1));
            return mac;
        } catch (NoSuchAlgorithmException e) {
            throw new OathOtpException("Mac not available: " + HMACSHA1, e);
        } catch (InvalidKeyException e) {
            throw new OathOtpException("Could not initialize MAC.", e);
        }
    }

    public static class OathOtpException extends Exception {
        /**
         * @param msg error message
         * @param t wrapped exception
         */
        public OathOtpException(String msg, Throwable t) {
            super(msg, t);
        }

        public OathOtpException(String string) {
            super(string);
        }
    }

    /*
     * ********************************************************************************************************************** 
     * end: OTP algorithm
     * **********************************************************************************************************************
     */

    /*
     * ********************************************************************************************************************** 
     * Helpers
     * **********************************************************************************************************************
     */

    static long decodeLong(byte[] b) {
        // Reads at most the first 8 bytes, big-endian. Extra bytes are ignored, fewer bytes give a
        // smaller value, and an empty array gives 0.
        long value = 0;
        // Long has 64 bit
        for (int i = 0; i < 8 && i < b.length; i++) {
            value <<= 8;
            // Java converts signed bytes to unsigned ints through sign
            // extension when calling operators like
            // <<, >>, &, |. To avoid more complex code we mask out negative
            // values by using Oxff; all
            // bits which are not wanted will then be 0
            value |= 0x00000000000000FF & b[i];
        }
        return value;
    }

    static byte[] encodeLong(Long longValue) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Big-endian: index 0 holds the most significant byte, matching decodeLong.
            b[7 - i] = (byte) ((longValue >> (i * 8)) & 0xFF);
        }
        return b;
    }

    @Deprecated
    static byte[] hexStr2Bytes(String hexStr) {
        // Adding one byte to get the right conversion
        // Values starting with 0 can be converted
        byte[] bArray = new BigInteger("10" + hexStr, 16).toByteArray();
        // Copy all the REAL bytes, not the "first"
        byte[] ret = new byte[bArray.length - 1];
        // The "10" prefix keeps leading zero bytes and rules out a sign byte; its own byte is
        // dropped here. Example: "00ff" parses as 0x1000ff, giving bytes 10 00 ff, and the result
        // is 00 ff.
        System.arraycopy(bArray, 1, ret, 0, ret.length);
        return ret;
    }

    /**
     * Time-based One-time Password
     * @param epoch in milliseconds
     * @return the TOTP sequence number
     */
    public static long calcTotpSequenceNumber(long epoch) {
        // Slots are 30,000 ms long. Example: 29,999 ms gives 0, 59,999 gives 1 and 60,000 gives 2.
        // Division truncates toward zero for negative input.
        return epoch / (1000L * TIME_SLOT_SECONDS);
    }

    /*
     * ********************************************************************************************************************** 
     * end: Helpers
     * **********************************************************************************************************************
     */

    /**
     * 10 to the power of n.
     *
     * @param n exponent
     * @return 10^n
     */
    private static int tenPow(int n) {
        int result = 1;
        for (int i = 0; i < n; i++) {
            // Only called with n from 1 to 9, where the result fits in an int.
            result *= 10;
        }
        return result;
    }

    /**
     * @param sharedSecret the shared secret as byte array
     * @return the hex-encoded secret or null if the input is null
     */
    public static String encodeToHex(byte[] sharedSecret) {
        if (sharedSecret == null) {
            return null;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        return BaseEncoding.base16().encode(sharedSecret).toLowerCase(Locale.ROOT);
    }

    public static byte[] createSharedSecret() {
        final byte[] sharedSecret = new byte[OathOtpUtilities.SHARED_SECRET_SIZE_IN_BYTES];
        // Each call returns 20 fresh bytes from the shared SecureRandom.
        OathOtpUtilities.RANDOM.nextBytes(sharedSecret);
        return sharedSecret;
    }

    /**
     * @param offset OTP sequence number offset
     * @return A short human readable offset Format
     */
    public static String getOffsetHumanReadable(long offset) {
        // The offset counts time slots. Example: -125 slots is -3750 s, giving "-1h 2min 30s".
        long totalSeconds = offset * TIME_SLOT_SECONDS; // seconds

        boolean negSign = totalSeconds < 0;
        if (negSign) {
            totalSeconds = -totalSeconds;
        }
        long hours = totalSeconds / 3600; // hours
        long minutes = (totalSeconds - (hours * 3600)) / 60; // minutes
        long seconds = totalSeconds - (hours * 3600) - (minutes * 60); // seconds
        String humanReadable = negSign ? "-" : "";
        if (hours != 0) {
            humanReadable += hours + "h ";
        }
        // Minutes are shown whenever hours are, so 120 slots gives "1h 0min 0s"; an offset of zero
        // gives "0s".
        if (minutes != 0 || hours != 0) {
            humanReadable += minutes + "min ";
        }
        humanReadable += seconds + "s";
        return humanReadable;
    }

    /**
     * Encodes the shared secret using Base32 encoding.
     *
     * @param data The shared secret
     * @return Base32 encoded secret
     */
    public static String encodeBase32ForGoogleAuthenticator(Optional<byte[]> data) {
        // An empty Optional yields null. A 20-byte secret encodes to exactly 32 Base32 characters,
        // so no padding is added.
        return data.map(bytes -> BaseEncoding.base32().encode(bytes)).orElse(null);
    }

    public static String constructOathOtpQrUrl(String userId, String organization, String secret, Optional<Long> counter) {
        if (secret == null) {
            throw new IllegalArgumentException("Shared secret for construction of a QR code URL must not be null.");
        }
        if (userId == null && organization == null) {
            throw new IllegalArgumentException("The arguments 'userId' and 'organization' cannot both be null for construction of a QR URL.");
        }

        return "otpauth://"
                + constructType(counter)
                + "/"
                + UrlEscapers.urlPathSegmentEscaper().escape(constructLabel(userId, organization))
                + "?"
                + constructParameters(secret, counter);
    }

    private static String constructType(Optional<Long> counter) {
        // A present counter, even 0, selects HOTP; an absent one selects TOTP.
        return counter.isPresent() ? "hotp" : "totp";
    }

    /**
     * The caller has already ensured that at least one argument is non-null.
     */
    private static String constructLabel(String userId, String organization) {
        if (userId != null && organization != null) {
            return userId + "@" + organization;
        } else if (userId == null) {
            // reaching here means that userId == null and organization != null
            return organization;
        } else { // userId != null and organization == null
            return userId;
        }
    }

    private static String constructParameters(String secret, Optional<Long> counter) {
        // the secret is always included, the counter only for HOTP
        String baseParams = "secret=" + secret;
        return counter.map(count -> baseParams + "&counter=" + count)
                .orElse(baseParams);
    }

}
