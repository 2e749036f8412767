package com.taldezo.iam.core.misc.impl.sms.ucp;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * UCP Series 50 message, also known as "Message Transfer and Manipulation Operations".
 * <p/>
 * Note: This implementation is not complete and very specific to the SMS library created by
 * {@link UcpSocket}.
 */
public class UcpSeries50Operation extends UcpMessage {
    private static final ELogger LOGGER = ELoggerFactory.getLogger(UcpSeries50Operation.class);

    // some of the operations
    public static final byte OP_SUBMIT_SHORT_MESSAGE = 51;
    public static final byte OP_DELIVER_SHORT_MESSAGE = 52;
    public static final byte OP_DELIVER_NOTIFICATION = 53;
    public static final byte OP_MODIFY_MESSAGE = 54;
    public static final byte OP_INQUIRY_MESSAGE = 55;
    public static final byte OP_DELETE_MESSAGE = 56;
    public static final byte OP_RESPONSE_INQUIRY_MESSAGE = 57;
    public static final byte OP_RESPONSE_DELETE_MESSAGE = 58;

    // the different types of extended messages
    public static final byte XSER_TYPE_UDH = 1;
    public static final byte XSER_TYPE_DCS = 2;

    // position of fields in fields[], 0-based
    public static final int FIELD_ADC = 0; // Address - used in all messages
    public static final int FIELD_OADC = 1; // Originator address - mobile originated and OAdC recognized
    public static final int FIELD_AC = 2; // Authentication code
    public static final int FIELD_NRQ = 3; // Notification requested
    public static final int FIELD_NADC = 4; // Notification address
    public static final int FIELD_NT = 5; // Notification type
    public static final int FIELD_NPID = 6; // Notification provider identifier
    public static final int FIELD_LRQ = 7; // Last message requested
    public static final int FIELD_LRAD = 8; // Last resort address
    public static final int FIELD_LPID = 9; // Last resort provider identifier
    public static final int FIELD_DD = 10; // Deferred delivery
    public static final int FIELD_DDT = 11; // Deferred delivery - time
    public static final int FIELD_VP = 12; // Validity period
    public static final int FIELD_RPID = 13; // Replay by provider identifier
    public static final int FIELD_SCTS = 14; // Service center time stamp - used in deliver, deliver-notification and
                                             // inquiry
    public static final int FIELD_DST = 15; // Delivery time stamp
    public static final int FIELD_RSN = 16; // Reason
    public static final int FIELD_DSCTS = 17; // Discharge time
    public static final int FIELD_MT = 18; // Message type
    public static final int FIELD_NB = 19; // Number of messages
    public static final int FIELD_MSG = 20; // Message
    public static final int FIELD_MMS = 21; // More messages to send
    public static final int FIELD_PR = 22; // Priority
    public static final int FIELD_DCS = 23; // Data coding scheme
    public static final int FIELD_MCLS = 24; // Message class
    public static final int FIELD_RPI = 25; // Reply path
    public static final int FIELD_CPG = 26; // Compression
    public static final int FIELD_RPLY = 27; // Reply type
    public static final int FIELD_OTOA = 28; // Originator TOA
    public static final int FIELD_HPLMN = 29; // HPLMN
    public static final int FIELD_XSER = 30; // Extended service
    public static final int FIELD_RES4 = 31; // Reserved, set to null
    public static final int FIELD_RES5 = 32; // Reserved, set to null


    /**
     * Always 33 fields, one for each FIELD_ index from 0 to 32.
     */
    protected UcpSeries50Operation(int ot) {
        super(33, ot);
    }

    /**
     * Create a submit short message operation message.
     * 
     * @param recipient The recipient's full phonenumber (inc. country code, no plus)
     * @param originator A max 16 digit phonenumber with country code, or an alphanumeric string (max 11
     *            chars). A leading '+' of a numeric originator is removed.
     * @param message The message to be send
     * @param flash If set to true, then the send message will NOT be stored on the recipient's phone, but instead will
     *            be displayed immediately.
     * @param internationalOriginator if set to <code>true</code>, a numeric <code>originator</code> is marked as
     *            international number
     * @param expirationDate if set, it determines how long the SMS-C will keep the SMS if no destination is available
     * @param ucpTimezone the timezone used to format the expiration date
     */
    public static UcpSeries50Operation createSubmitShortMessage(String recipient, String originator, String message,
            boolean flash, boolean internationalOriginator, Optional<Date> expirationDate, TimeZone ucpTimezone) {
        UcpSeries50Operation result = new UcpSeries50Operation(OP_SUBMIT_SHORT_MESSAGE);

        // international Originators that are specified with the '+' sign may be rejected by certain providers.
        // Therefore remove the '+' from the Originator if at least the rest is numeric
        originator = removePlusPrefixIfNumeric(originator);

        // Runs after the '+' removal above, so a numeric originator given with '+' is encoded as
        // plain digits and typed by the numeric branch below.
        result.setTrn(0);
        result.setOr('O');
        result.setField(FIELD_ADC, recipient);
        // Numeric originators go in as digits (at most 16). Others become GSM-packed hex with a
        // length prefix (at most 11 characters). Longer values throw IllegalArgumentException.
        result.setField(FIELD_OADC, encodeOriginAddress(originator));
        result.setField(FIELD_MT, 3); // 3 == SMS
        result.setField(FIELD_MSG, gsmHexEncodeString(message));
        if (flash) {
            result.setField(FIELD_MCLS, 0); // 0 == cannot be stored at device
        }

        // A numeric originator without internationalOriginator leaves OTOA unset. An alphanumeric
        // one always gets 5039, whatever internationalOriginator says.
        if (StringUtils.isNumeric(originator)) {
            if (internationalOriginator) {
                // ensure the proper TON is used to indicate this is a global number
                result.setField(FIELD_OTOA, 1139); // 1139 indicates an international number
            }
        } else {
            // If the sender is alphanumeric, forward this information to divert the correct routing.
            // OTOA of 5039 specifies an alphanumeric originator
            result.setField(FIELD_OTOA, 5039);
        }

        // Ten digits: day, month, two-digit year, hour and minute, formatted in ucpTimezone, not
        // the JVM default zone. Without an expiration date VP stays unset.
        if (expirationDate.isPresent()) {
            // set validity period
            FastDateFormat vpDateFormat = FastDateFormat.getInstance("ddMMyyHHmm", ucpTimezone);
            result.setField(FIELD_VP, vpDateFormat.format(expirationDate.get()));
        }

        return result;
    }

    /**
     * Encode origin address field, forcing alphanumeric addresses to hexadecimal. Numeric addresses are returned as
     * they are. Alphanumeric addresses are packed in the GSM 7-bit character set, hex-coded and prefixed with the
     * length of the hex-coded data as a two-digit hex number.
     * 
     * @param address the originator address
     * @return Either proper ASCII (if numeric), or hex-coded if alphanumeric
     */
    private static String encodeOriginAddress(String address) {
        // Digits only; a '+' or a space makes the address take the alphanumeric path.
        if (StringUtils.isNumeric(address)) {
            Validate.isTrue(StringUtils.length(address) <= 16);
            return address;
        }

        // 7 bit chars needs 7 bits per char for the hexcode
        int addressLength = StringUtils.length(address);
        // The limit counts Java characters before GSM encoding.
        Validate.isTrue(StringUtils.length(address) <= 11,
                "Max length for alphanumeric address is 11. Found: " + addressLength);

        // Convert into GSM 0338 character set
        String encodedAddress = new String(Hex.encodeHex(packSeptets(gsmEncodeString(address)), false));

        // x counts hex digits, twice the packed byte count. For example, 11 septets pack into
        // (11*7+7)/8 = 10 bytes, giving 20 hex digits and the prefix "14".
        int x = encodedAddress.length();
        // Left-pads the uppercase hex length to two digits, for example 14 becomes "0E".
        StringBuilder sb = new StringBuilder("00");
        sb.replace(2 - Integer.toHexString(x).toUpperCase(Locale.US).length(), 2,
                Integer.toHexString(x).toUpperCase(Locale.US));
        return sb.toString() + encodedAddress;
    }

    /**
     * Removes a leading '+' from the address if the remainder is numeric.
     * 
     * @param address the originator address
     * @return the address without '+' prefix if numeric, otherwise the unchanged address
     */
    private static String removePlusPrefixIfNumeric(String address) {
        // A null or unprefixed address passes through unchanged; the '+' is kept when what follows
        // is not all digits.
        String result = Strings.CS.removeStart(address, "+");
        if (!Strings.CS.equals(result, address)) {
            // The warning leaves out the originator value; only the debug message includes it.
            LOGGER.warn(LogTypes.SMS_GATEWAY,
                    "Removing '+' prefix from originator. Consider changing the configuration such that the originator does not start with a '+'.");
            LOGGER.debug("Removing '+' prefix from originator " + address
                    + ". Consider changing the configuration such that the originator does not start with a '+'.");
        }
        if (StringUtils.isNumeric(result)) {
            return result;
        } else {
            return address;
        }
    }

    /**
     * Pack array of 7-bit characters into array of 8-bit characters.
     * 
     * @param data the string to encode
     * @return encoded string
     */
    static private byte[] packSeptets(byte[] data) {
        // numSeptets is the output byte count: the septet bit total rounded up to whole bytes. For
        // example, 8 septets take (56+7)/8 = 7 bytes and 9 take (63+7)/8 = 8.
        int numSeptets = (data.length * 7 + 7) / 8;
        int acc = 0, numBits = 0, pos = 0;
        byte b;

        byte[] result = new byte[numSeptets];

        for (byte element : data) {
            b = element;
            // Packing is least significant bit first. Septet 1 fills bits 0-6 of byte 0, and bit 0
            // of septet 2 becomes its bit 7. Input bytes are expected in 0..127.
            acc |= b << numBits;
            numBits += 7;
            // numBits is at most 14 here, so each septet flushes at most one byte.
            while (numBits >= 8) {
                result[pos++] = (byte) (acc & 0xff);
                acc >>>= 8;
                numBits -= 8;
            }
        }
        // Leftover bits go into a final byte whose unused high bits stay zero.
        if (numBits > 0)
            result[pos] = (byte) (acc & 0xff);

        return result;
    }
}
