/*
 * Reads one configured RADIUS attribute from an AccessAccept, AccessReject or AccessChallenge
 * response and decodes it into a password-expiry date, using the configured representation. When
 * that date lies strictly before now, the result becomes a required password change. All three
 * process methods call extractPasswordExpiry, which finds the attribute through the base class's
 * getRadiusAttribute and then hands its bytes to one of three decoders. A missing attribute, an
 * empty value or a value that cannot be decoded gives null, which leaves the outcome unchanged.
 * The accept path returns the given success result, and the reject and challenge paths return
 * null.
 */
package com.taldezo.iam.core.misc.impl.authen.radius;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedPassword;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.HasIamRadiusAttributeByTypeId;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessAccept;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessChallenge;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamAccessReject;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAttribute;
import com.taldezo.iam.core.misc.util.ticket.codec.ByteUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Extracts the password expiry date from a RADIUS AccessAccept response (from a RADIUS server) by
 * examining an arbitrary RADIUS attribute of the response. If an expiry date can be extracted and
 * it is in the past, the user is forced to change the password.
 */
@Plugin(
        displayName = "Set Password Expiry Date",
        description =
                "Extracts the password expiry date RADIUS AccessAccept response (from a RADIUS server)"
                        + " by examining an arbitrary RADIUS attribute of the response."
                        + " If an expiry date can be extracted and it is in the past,"
                        + " the user is forced to change the password."
)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class RadiusAttributePasswordExpiry extends AbstractAccessAcceptRule
        implements AccessChallengeRule, AccessRejectRule {
    
    /**
     * This logger is also passed to getRadiusAttribute, so warnings about a missing attribute
     * appear under this class.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(RadiusAttributePasswordExpiry.class);
    
    /**
     * These labels are the exact keys of the base class's shared name-to-ID map. A configured
     * attributeType must match one of them character for character, including the number in
     * parentheses, or it must be a plain positive number.
     */
    private static final String ATTR_REPLY_MESSAGE = "Reply-Message (18)";
    private static final String ATTR_FILTER = "Filter-Id (11)";
    private static final String ATTR_CLASS = "Class (25)";
    private static final String ATTR_UNASSIGNED = "Unassigned (21)";
    private static final String ATTR_VENDOR = "Vendor Specific (26)";
    
    static {
        // Runs once when the class is initialized. The map is static in AbstractAccessAcceptRule,
        // so once this class is loaded the five labels resolve for every subclass. Both
        // checkAttribute and getAttributeId read the map.
        registerValidAttributeId(ATTR_REPLY_MESSAGE, 18L);
        registerValidAttributeId(ATTR_FILTER, 11L);
        registerValidAttributeId(ATTR_CLASS, 25L);
        registerValidAttributeId(ATTR_UNASSIGNED, 21L);
        registerValidAttributeId(ATTR_VENDOR, 26L);
    }
    
    /**
     * Resolved by getAttributeId: a registered label such as "Class (25)" maps to 25, and any
     * other text is parsed as a number, so "77" gives 77. Text that is neither would make
     * Long.parseLong throw, and checkAttribute rejects such text at configuration time.
     */
    @StringProperty(
            description = "<p>The RADIUS attribute type of the attribute to look at.</p>"
                    + "<p>If providing a different than the suggested attributes, the type identifier"
                    + " (a number) must be specified and not the attribute name!</p>",
            suggestedValues = {
                    ATTR_REPLY_MESSAGE, ATTR_VENDOR, ATTR_FILTER, ATTR_CLASS, ATTR_UNASSIGNED
            },
            optional = false
    )
    private String attributeType;
    
    /**
     * The five representation labels are compared by exact string equality in
     * convertRadiusAttributeValueToDate. Binary labels interpret the raw bytes as a number, and
     * string labels decode the bytes as UTF-8 text first.
     */
    static final String DATE_REPRESENTATION_BINARY_UNIX_MILLIS =
            "Binary UNIX timestamp (in milliseconds)";
    static final String DATE_REPRESENTATION_BINARY_UNIX_SECONDS =
            "Binary UNIX timestamp (in seconds)";
    static final String DATE_REPRESENTATION_STRING_UNIX_MILLIS =
            "UNIX timestamp as string (in milliseconds)";
    static final String DATE_REPRESENTATION_STRING_UNIX_SECONDS =
            "UNIX timestamp as string (in seconds)";
    /**
     * Pattern for the text representation: four-digit year, then month, day, hour, minute and
     * second, each two digits, with no separators, making 14 characters in all.
     */
    private static final String DATE_FORMAT_1 = "yyyyMMddHHmmss";
    static final String DATE_REPRESENTATION_STRING_FORMAT1 = "String as " + DATE_FORMAT_1 + '.';
    
    /**
     * Must hold one of the five allowed labels. Any other value makes the converter throw
     * IllegalStateException as soon as a non-empty attribute is found.
     */
    @StringProperty(
            description = "Representation of the expiry date in the RADIUS attribute."
                    + " Determines how the value read from the RADIUS attribute is interpreted.",
            optional = false,
            allowedValues = {
                    DATE_REPRESENTATION_STRING_FORMAT1,
                    DATE_REPRESENTATION_STRING_UNIX_MILLIS, DATE_REPRESENTATION_STRING_UNIX_SECONDS,
                    DATE_REPRESENTATION_BINARY_UNIX_MILLIS, DATE_REPRESENTATION_BINARY_UNIX_SECONDS
            }
    )
    private String representation;
    
    /**
     * authResult must not be null, because its authentee name is read before anything else. The
     * name only prefixes log lines. An expiry equal to now or later, or no expiry at all, returns
     * authResult itself, as the AccessAcceptRule contract asks. An earlier expiry converts the
     * success into a PASSWORD_CHANGE_REQUIRED failure.
     */
    @Override
    public AuthenticationResult process(IamAccessAccept accessAccept, AuthenticationSuccessful authResult) {
        Objects.requireNonNull(accessAccept, "accessAccept must not be null");
        final Date passwordExpiry = extractPasswordExpiry(accessAccept,
                authResult.getAuthentee().getName());
        LOG.info("uid:" + authResult.getAuthentee().getName()
                + ": password expiry date from RADIUS AccessAccept response is: "
                + ((passwordExpiry == null) ? "-"
                        : FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(passwordExpiry)));
        
        if ((passwordExpiry != null) && passwordExpiry.before(new Date())) {
            return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED
                    .createResultFromSuccessful(authResult);
        }
        return authResult;
    }
    
    /**
     * No username is known here, so null is passed and log lines carry no uid prefix. Returning
     * null tells the caller to keep its default reject handling.
     */
    @Override
    public AuthenticationResult process(IamAccessReject accessReject, Authentee authentee) {
        Objects.requireNonNull(accessReject, "accessReject must not be null");
        final Date passwordExpiry = extractPasswordExpiry(accessReject, null);
        LOG.info("password expiry date from RADIUS AccessReject response is: "
                + ((passwordExpiry == null) ? "-"
                        : FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(passwordExpiry)));
        
        if ((passwordExpiry != null) && passwordExpiry.before(new Date())) {
            return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(
                    authentee);
        }
        return null;
    }
    
    /**
     * Same decision as the reject path: an expired date yields a password-change result for the
     * authentee, and otherwise null leaves the default challenge handling in place.
     */
    @Override
    public AuthenticationResult process(IamAccessChallenge accessChallenge, Authentee authentee) {
        Objects.requireNonNull(accessChallenge, "accessChallenge must not be null");
        final Date passwordExpiry = extractPasswordExpiry(accessChallenge, null);
        LOG.info("password expiry date from RADIUS AccessChallenge response is: "
                + ((passwordExpiry == null) ? "-"
                        : FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(passwordExpiry)));
        
        if ((passwordExpiry != null) && passwordExpiry.before(new Date())) {
            return AuthenticationFailedPassword.PASSWORD_CHANGE_REQUIRED.createResult(
                    authentee);
        }
        return null;
    }
    
    /**
     * Composes the two steps shared by every process method. The attribute lookup may return
     * empty, and the empty case flows through to a null date.
     */
    @VisibleForTesting
    Date extractPasswordExpiry(HasIamRadiusAttributeByTypeId radiusResponse, String username) {
        Optional<IamRadiusAttribute> attribute =
                getRadiusAttribute(radiusResponse, attributeType, username, LOG);
        return convertRadiusAttributeValueToDate(attribute, username);
        
    }
    
    private Date convertRadiusAttributeValueToDate(Optional<IamRadiusAttribute> attribute,
            String username) {
        return attribute
                .map(attr -> {
                    byte[] asBytes = attr.value().bytes();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(((username == null) ? "" : ("uid: " + username + ": "))
                                + "Read RADIUS attribute " + attr.type()
                                + " from AccessAccept response. Value was (HEX): "
                                + BaseEncoding.base16().encode(asBytes));
                    }
                    
                    // An attribute that is present but has zero bytes counts as carrying no
                    // expiry, so none of the decoders below see empty input.
                    if (asBytes.length == 0) {
                        return null;
                    }
                    if (DATE_REPRESENTATION_STRING_FORMAT1.equals(representation)) {
                        return extractFromStringFormat1(attr, username, asBytes);
                    } else if (DATE_REPRESENTATION_STRING_UNIX_MILLIS.equals(representation)) {
                        return extractFromUnixTimestampString(attr, username, asBytes, false);
                    } else if (DATE_REPRESENTATION_STRING_UNIX_SECONDS.equals(representation)) {
                        return extractFromUnixTimestampString(attr, username, asBytes, true);
                    } else if (DATE_REPRESENTATION_BINARY_UNIX_MILLIS.equals(representation)) {
                        return extractFromUnixTimestampBinary(attr, username, asBytes, false);
                    } else if (DATE_REPRESENTATION_BINARY_UNIX_SECONDS.equals(representation)) {
                        return extractFromUnixTimestampBinary(attr, username, asBytes, true);
                    }
                    
                    // This exception is not caught here, so it propagates out of whichever process
                    // method triggered the lookup.
                    throw new IllegalStateException("Unsupported role representation identifier \""
                            + representation + "\".");
                }).orElse(null);
    }
    
    /**
     * Decodes the bytes as UTF-8 and parses them with the pattern above, in the parser's default
     * time zone. Text that does not fit the pattern raises ParseException. That exception is
     * logged with the hex value and the configured representation, and the method returns null.
     */
    private Date extractFromStringFormat1(IamRadiusAttribute attr, String username, byte[] asBytes) {
        String asString = new String(asBytes, StandardCharsets.UTF_8);
        
        try {
            synchronized (DATE_PARSER) {
                return DATE_PARSER.parse(asString);
            }
        } catch (ParseException e) {
            LOG.warn(null,
                    ((username == null) ? "" : ("uid: " + username + ": "))
                            + "Could not decode password expiry date read from RADIUS attribute " + attr.type()
                            + ". Value was (HEX): " + BaseEncoding.base16().encode(asBytes)
                            + " - Configured representation type is \"" + representation + "\".");
            return null;
        }
    }
    
    private Date extractFromUnixTimestampString(IamRadiusAttribute attr, String username,
            byte[] asBytes, boolean secsInsteadOfMillis) {
        String asString = new String(asBytes, StandardCharsets.UTF_8);
        
        try {
            // Seconds are scaled to milliseconds. For example, "1700000000" in seconds becomes
            // 1700000000000 ms. A leading sign is accepted by Long.parseLong, while whitespace or
            // other non-digits throw NumberFormatException and give null.
            return new Date(Long.parseLong(asString) * (secsInsteadOfMillis ? 1000 : 1));
        } catch (NumberFormatException e) {
            LOG.warn(null,
                    ((username == null) ? "" : ("uid: " + username + ": "))
                            + "Could not decode password expiry date read from RADIUS attribute " + attr.type()
                            + ". Value was: " + asString + " - Configured representation type is \""
                            + representation + "\".");
        }
        
        return null;
    }
    
    private Date extractFromUnixTimestampBinary(IamRadiusAttribute attr, String username,
            byte[] asBytes, boolean secsInsteadOfMillis) {
        try {
            // A long holds at most 8 bytes, so longer values are rejected with a warning instead
            // of being truncated.
            if (asBytes.length > 8 || asBytes.length == 0) {
                LOG.warn(null,
                        ((username == null) ? "" : ("uid: " + username + ": "))
                                + "Could not decode password expiry date read from RADIUS attribute " + attr.type()
                                + ". Value was (HEX): " + BaseEncoding.base16().encode(asBytes)
                                + " - Configured representation type is \"" + representation + "\".");
                return null;
            }
            // right-align the value in an 8 byte buffer (big endian)
            byte[] buffer = new byte[8];
            // Shorter values are zero-padded on the left, so no sign extension occurs. With the
            // big-endian reading stated above, bytes 01 02 become 00 00 00 00 00 00 01 02, which
            // is 258. A 4-byte value therefore always reads as non-negative.
            System.arraycopy(asBytes, 0, buffer, buffer.length - asBytes.length, asBytes.length);
            return new Date(ByteUtils.bytesToLong(buffer, 0) * (secsInsteadOfMillis ? 1000 : 1));
        } catch (IllegalArgumentException e) {
            LOG.warn(null,
                    ((username == null) ? "" : ("uid: " + username + ": "))
                            + "Could not decode password expiry date read from RADIUS attribute " + attr.type()
                            + ". Value was (HEX): " + BaseEncoding.base16().encode(asBytes)
                            + " - Configured representation type is \"" + representation + "\".");
        }
        
        return null;
    }
    
    /**
     * Initialized during class initialization, before any instance can call
     * extractFromStringFormat1, so its place after the methods is harmless. Uses of this shared
     * instance are serialized by locking on it.
     */
    private static final FastDateFormat DATE_PARSER =
            FastDateFormat.getInstance(DATE_FORMAT_1);
}
