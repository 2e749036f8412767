package com.taldezo.iam.core.misc.util.ldap;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.util.StaticUtils;

import jakarta.annotation.Nonnull;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Static utility methods to process LDAP related simple types.
 */
public final class LdapUtils {

    private static final ELogger LOG = ELoggerFactory.getLogger(LdapUtils.class);

    /**
     * Active Directory time values count 100-nanosecond ticks, so 10000 ticks make one
     * millisecond.
     */
    private static final int WIN32_TICKS_PER_MILLI = 10000;

    private static final int WIN32_EPOCH_YEAR = 1601;

    /**
     * Built once at class load in UTC. The value is negative because the
     * date lies before 1970.
     */
    public static final long WIN32_EPOCH_MILLIS =
            LocalDate.of(WIN32_EPOCH_YEAR, 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();

    public static final String SEARCH_SCOPE_SUBTREE = "subtree";

    public static final String SEARCH_SCOPE_ONE = "onelevel";

    public static final Charset PASSWORD_CHARSET = StandardCharsets.UTF_8;

    public static final Charset BYTE_ENCODING_SCHEME = StandardCharsets.UTF_8;

    public static final Charset MSAD_PWD_ENCODING_SCHEME = StandardCharsets.UTF_16LE;

    public static final String USER_ID_NAME = "userId";

    public static final long TIMING_THRESHOLD = 1000;

    public static final String LDAP_DATE_FORMAT_STRING = "yyyyMMddHHmmss'Z'";

    public static final String CONFIG_SEP = ",";

    public static final int LDAP_PORT = 389;
    public static final int LDAPS_PORT = 636;

    /**
     * Matches only when the whole message fits the pattern. The DSID suffix must be two uppercase
     * hex digits, and the text must carry "data 773".
     */
    private static final Pattern AD_ERROR_MSG_USER_MUST_RESET_PWD =
            Pattern.compile("^80090308: LdapErr: DSID-0C0903[0-9A-F][0-9A-F], " +
                    "comment: AcceptSecurityContext error, data 773,.*$");

    /**
     * 49 is the LDAP invalidCredentials result code.
     */
    private static final int LDAP_AUTH_ERROR = 49;

    private LdapUtils() {
    }

    /**
     * Format a date to LDAP generalized time "yyyyMMddHHmmss'Z'".
     *
     * @param date to format.
     * @return the formatted date or null, if date is null.
     */
    public static String dateToString(Date date) {
        // Null passes straight through, so callers can format optional dates without checking
        // first.
        if (date == null) {
            return null;
        } else {
            return StaticUtils.encodeGeneralizedTime(date);
        }
    }

    /**
     * Build an LDAP DN containing only the given userId substituting the given placeholder in the ?_userIdBase? variable
     *
     * @param dnTemplate    DN as used in configuration.
     * @param placeHolder   placeholder which will be replaced in the template
     * @param searchValue   value which will be used to replace the place holder
     * @return DN built
     */
    public static String createDnFromTemplate(String dnTemplate, String placeHolder, String searchValue) {
        return createDnFromTemplate(dnTemplate, placeHolder, searchValue, null);
    }

    /**
     * Build an LDAP DN containing only the given userId substituting the given placeholder in the ?_userIdBase? variable
     *
     * @param dnTemplate    DN as used in configuration.
     * @param placeHolder   placeholder which will be replaced in the template
     * @param searchValue   value which will be used to replace the place holder
     * @param contextData   additional replacements or null
     * @return DN built
     */
    public static String createDnFromTemplate(String dnTemplate, String placeHolder, String searchValue, Map<String,Object> contextData) {
        // replace userid between template base and template suffix
        Map<String, Object> userSubstMap = Maps.newHashMap();
        // add the actual user id to the replacements.
        userSubstMap.put(placeHolder, searchValue);
        // Context entries are added after the placeholder. A context key equal to the placeholder
        // therefore replaces searchValue.
        if (contextData != null)
            userSubstMap.putAll(contextData);
        return replacePlaceholderInLdapQuery(dnTemplate, userSubstMap);
    }

    /**
     * Returns null when either argument is null, without parsing the DN.
     */
    public static String getRdnFromDnNulLSafe(String dn, String rdn) {
        if (dn != null && rdn != null) {
            return getRdnFromDn(dn, rdn);
        } else {
            return null;
        }
    }

    /**
     * Get the attribute value from a (distinguished name) DN.
     *
     * @param dn  DN from which to extract the RDN.
     * @param rdn name of wanted RDN.
     * @return name of first RDN attribute value or null if it could not be returned.
     */
    public static String getRdnFromDn(String dn, String rdn) {
        // A malformed DN gives null instead of an exception. RDNs are scanned from the left, and
        // only the first attribute name of a multi-valued RDN is compared, ignoring case. For
        // example, "cn=Bob,ou=People" with "CN" gives "Bob".
        try {
            // iterate over the RDNs to determine whether one of them is "rdn"
            RDN[] rdns = DN.getRDNs(dn);
            for (RDN rdn2 : rdns) {
                String[] attrNames = rdn2.getAttributeNames();
                if ((attrNames != null) && (attrNames.length >= 1)
                        && Strings.CI.equals(attrNames[0], rdn)) {
                    // Retrieve the value of the rdn, generally, this is "cn"
                    String[] values = rdn2.getAttributeValues();
                    if ((values != null) && (values.length >= 1)) {
                        return values[0];
                    }
                }
            }
            return null;
        } catch (LDAPException ex) {
            return null;
        }
    }

    /**
     * Utility method to deal with AD User must change password if DSID-0C0903[F][F] error seen .
     */
    public static boolean isActiveDirectyUserMustChangePasswordError(int resultCode, String ldapErrorMessage) {
        // Only code 49 with a non-null message is tested. Any other result code is never treated
        // as a must-change-password error.
        if (resultCode == LDAP_AUTH_ERROR && ldapErrorMessage != null) {
            return AD_ERROR_MSG_USER_MUST_RESET_PWD.matcher(ldapErrorMessage).matches();
        } else {
            return false;
        }
    }

    /**
     * Seems like Active Directory's timestamp for 'pwdLastSet' is the number of 100-nanosecond intervals which have
     * passed since January 1, 1601, UTC.
     */
    public static Date activeDirectoryStringToDate(String win32TimeString) {
        try {
            // Integer division drops the sub-millisecond part; 130000000000000000 ticks give
            // 13000000000000 ms after the epoch constant. A null, empty, non-numeric or
            // out-of-range string throws NumberFormatException, and the method then returns null.
            long win32OffsetMillis = Long.parseLong(win32TimeString) / WIN32_TICKS_PER_MILLI;
            return new Date(win32OffsetMillis + WIN32_EPOCH_MILLIS);
        } catch (NumberFormatException e) {
            LOG.debug("convertADTimeStringToDate() - could not parse date string: " + win32TimeString);
            return null;
        }
    }

    /**
     * Replace place holder in LDAP query.
     *
     * @param query a string containing variables with the syntax ${variableName}.
     * @param params map used to evaluate variables in the given query. It binds variable names
     *               (key) to their values (value)
     * @return the query with its place holder replaced
     */
    public static String replacePlaceholderInLdapQuery(String query, Map<String, ?> params) {
        return new LdapStrSubstitutor(params).replace(query);
    }

    /**
     * Replace place holder in LDAP query.
     *
     * @param query       filter expression providing match criteria and substitution variables.
     * @param placeholder variable name used in filter expression (without the "?{" and "}")
     * @param value       value to replace value reference.
     * @return query with all variables substituted.
     */
    public static String replacePlaceholderInLdapQuery(String query, String placeholder, Object value) {
        Map<String, Object> replaceMap = Maps.newHashMap();
        replaceMap.put(placeholder, value);
        return replacePlaceholderInLdapQuery(query, replaceMap);
    }

    /**
     * Extracts an attribute from a search result and converts it to a string. If the attribute has multiple values the
     * first one is returned.
     *
     * @param attrs        search result entry, must not be null
     * @param attributeName name of attribute to extract from result
     * @param defaultValue  value to use if attribute was not found
     * @return content of attribute or defaultValue if it was not found or not set.
     */
    public static String readString(Entry attrs, String attributeName, String defaultValue) {
        Objects.requireNonNull(attrs, "attrs must not be null");
        // A blank name or an absent attribute yields the default rather than an exception.
        if (StringUtils.isBlank(attributeName) || !attrs.hasAttribute(attributeName)) {
            return defaultValue;
        }

        String[] values = attrs.getAttributeValues(attributeName);
        if (values == null || values.length == 0) {
            return defaultValue;
        }

        // Multi-valued attributes are not rejected. The first value wins, and this is logged at
        // info level.
        if (values.length > 1) {
            LOG.info("readString() - entry: " + '"' + attrs.getDN() + '"' + " has multiple values for attribute: "
                    + attributeName + ", returning first.");
        }
        return values[0];
    }

    /**
     * Extracts an attribute from a search result and converts it to boolean.
     */
    public static boolean readBoolean(Entry attrs, String attributeName, boolean defaultValue) {
        Objects.requireNonNull(attrs, "search result entry must not be null");
        if (StringUtils.isBlank(attributeName) || !attrs.hasAttribute(attributeName)) {
            return defaultValue;
        }
        // A value the library cannot read as a boolean comes back as null, and the default is
        // used.
        Boolean res = attrs.getAttributeValueAsBoolean(attributeName);
        if (res != null) {
            return res;
        } else {
            return defaultValue;
        }
    }

    public static int readInt(Entry attrs, String attributeName, int defaultValue) {
        Objects.requireNonNull(attrs, "attrs must not be null");
        if (StringUtils.isBlank(attributeName) || !attrs.hasAttribute(attributeName)) {
            return defaultValue;
        }
        Integer res = attrs.getAttributeValueAsInteger(attributeName);
        return res != null ? res : defaultValue;
    }

    public static byte[] readBinary(Entry attrs, String attributeName, byte[] defaultValue) {
        Objects.requireNonNull(attrs, "attrs must not be null");
        if (StringUtils.isBlank(attributeName) || !attrs.hasAttribute(attributeName)) {
            return defaultValue;
        }
        // The default applies only to a blank name or a missing attribute. Otherwise the library
        // result is returned unchanged.
        return attrs.getAttributeValueBytes(attributeName);
    }

    /**
     * Extracts an binary-valued GUID attribute and converts it to a canonical textual representation.
     *
     * @param attr         attribute or null
     * @param defaultValue default value to return if no such attribute or it is empty
     * @return the attribute's GUID as String or defaultValue, if the attribute does not exist or has an illegal format.
     */
    public static String readGUID(Attribute attr, String defaultValue) {
        return readAttribute(attr, defaultValue, LdapUtils::convertToGUID);
    }

    /**
     * Extracts a binary immutable id attribute and converts it to a Base64 encoded string representation.
     *
     * @param attr         attribute or null
     * @param defaultValue default value to return if no such attribute or it is empty
     * @return the attribute's immutable id encoded in Base64 or defaultValue, if the attribute does not exist or has an illegal format.
     */
    public static String readImmutableID(Attribute attr, String defaultValue) {
        return readAttribute(attr, defaultValue, LdapUtils::convertToImmutableId);
    }

    private static String readAttribute(Attribute attr, String defaultValue, Function<byte[], String> transformation) {
        // Only the first value of the attribute is read. A null attribute, one without values, or
        // empty bytes gives the default.
        if (attr == null || attr.size() == 0) {
            return defaultValue;
        } else {
            byte[] bytes = attr.getValueByteArray();
            if (bytes == null || bytes.length == 0) {
                return defaultValue;
            }
            // Both the GUID and the immutable id require exactly 16 bytes. Any other length is
            // logged with a hex dump and falls back to the default.
            if (bytes.length != 16) {
                LOG.info("readGUID() - GUID attribute " + '"' + attr.getName() + '"' + " is not of length 16; returning "
                        + defaultValue + ". Raw value is: 0x" + Hex.encodeHexString(bytes));
                return defaultValue;
            }
            return transformation.apply(bytes);
        }
    }

    @VisibleForTesting
    static String convertToImmutableId(@Nonnull byte[] bytes) {
        // 16 bytes always encode to 24 Base64 characters, ending in "==" padding.
        return Base64.encodeBase64String(bytes);
    }

    @VisibleForTesting
    static String convertToGUID(@Nonnull byte[] bytes) {
        // The first three groups are written byte-reversed and the last two in stored order. Bytes
        // 00 01 … 0f give "03020100-0504-0706-0809-0a0b0c0d0e0f", which is 32 lowercase hex digits
        // plus 4 dashes, 36 characters in all.
        StringBuilder guid = new StringBuilder(36)
                .append(toHex(bytes[3]))
                .append(toHex(bytes[2]))
                .append(toHex(bytes[1]))
                .append(toHex(bytes[0]))

                .append('-')
                .append(toHex(bytes[5]))
                .append(toHex(bytes[4]))

                .append('-')
                .append(toHex(bytes[7]))
                .append(toHex(bytes[6]))

                .append('-')
                .append(toHex(bytes[8]))
                .append(toHex(bytes[9]))

                .append('-')
                .append(toHex(bytes[10]))
                .append(toHex(bytes[11]))
                .append(toHex(bytes[12]))
                .append(toHex(bytes[13]))
                .append(toHex(bytes[14]))
                .append(toHex(bytes[15]));
        return guid.toString();
    }

    private static String toHex(byte rawValue) {
        // Always two lowercase hex digits per byte, for example 0x0A gives "0a".
        return Hex.encodeHexString(new byte[]{rawValue});
    }

    /**
     * Extracts an attribute from a search result and converts it to a date type.
     *
     * @param attrs         search result entry, must not be null
     * @param format        format to use for date parsing or null for using LDAP generalized time default format
     * @param attributeName name of attribute to extract from result
     * @param defaultValue  default value to return if no such attribute or it is empty
     * @return the attribute value as Date or defaultValue if it did not exist or the String value could
     * not be parsed to a valid date using the given format.
     */
    public static Date readDate(Entry attrs, FastDateFormat format, String attributeName, Date defaultValue) {
        Objects.requireNonNull(attrs, "attrs must not be null");
        if (StringUtils.isBlank(attributeName) || !attrs.hasAttribute(attributeName)) {
            return defaultValue;
        } else if (format != null) {
            String strVal = attrs.getAttributeValue(attributeName);
            Date val = defaultValue;
            try {
                val = format.parse(strVal);
            } catch (ParseException e) {
                // val stays defaultVal.
            }
            return val;
        } else {
            // Without a format, the library parses LDAP generalized time; an unparsable value
            // gives the default.
            Date res = attrs.getAttributeValueAsDate(attributeName);
            return res != null ? res : defaultValue;
        }
    }

    /**
     * Extracts an integer attribute from a search result and converts it to a integer value.
     *
     * @param attrs         search result entry, must not be null
     * @param attributeName the name of the attribute
     * @param defaultValue  default value
     * @return the attribute value as long value or defaultValue, if the attribute does not exist or has not an integer
     * value
     */
    public static long readLong(Entry attrs, String attributeName, long defaultValue) {
        Objects.requireNonNull(attrs, "attrs must not be null");
        if (StringUtils.isBlank(attributeName) || !attrs.hasAttribute(attributeName)) {
            return defaultValue;
        } else {
            Long res = attrs.getAttributeValueAsLong(attributeName);
            return res != null ? res : defaultValue;
        }
    }

    /**
     * Extracts an attribute from a search result and converts it to a list of string.
     *
     * @param entry         search result entry, must not be null
     * @param attributeName the name of the attribute
     * @param defaultValue  value to return if attribute is not part of search request.
     * @return value returned from attribute or default value if attribute is not set/part of result.
     */
    public static String[] readStringList(Entry entry, String attributeName, String[] defaultValue) {
        Objects.requireNonNull(entry, "attrs must not be null");
        if (StringUtils.isBlank(attributeName) || !entry.hasAttribute(attributeName)) {
            return defaultValue;
        } else {
            // Once the attribute is present, its values are returned without falling back to the
            // default.
            return entry.getAttributeValues(attributeName);
        }
    }

    public static Set<String> readStringSet(SearchResultEntry entry, String setSeparator, String attributeName,
                                            Set<String> defaultValue) {
        Objects.requireNonNull(entry, "attrs must not be null");
        if (StringUtils.isBlank(attributeName)
                || !entry.hasAttribute(attributeName)) {
            return defaultValue;
        } else {
            String[] values = entry.getAttributeValues(attributeName);
            if (values == null || values.length == 0) {
                return defaultValue;
            } else {
                // LinkedHashSet keeps first-seen order and drops duplicates after trimming.
                // StringUtils.split treats the separator as a set of characters and drops empty
                // tokens. For example, values "a, b" and "b,c" with "," give [a, b, c].
                Set<String> set = new LinkedHashSet<>();
                for (String ldapAttrValue : values) {
                    String[] tokens = StringUtils.split(ldapAttrValue, setSeparator);
                    for (String tok : tokens) {
                        set.add(tok.trim());
                    }
                }
                return set;
            }
        }
    }
}
