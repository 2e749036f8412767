/*
 * Wraps an e-mail address used for OTP and converts it to and from a tagged string. toString
 * writes the method prefix followed by the URL-safe Base64 of the address's UTF-8 bytes, and parse
 * reverses that. parse returns an empty Optional for any input it cannot accept instead of
 * throwing.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import lombok.Value;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Holds both the E-Mail Address, as well as the method used for OTP
 */
@Value
public class UsedEmailInfo {

    private final String emailAddress;
    private static final String METHOD_PREFIX = "EMAIL_OTP-";
    private static final ELogger LOG = ELoggerFactory.getLogger(UsedEmailInfo.class);

    public static UsedEmailInfo of(String emailAddress) {
        return new UsedEmailInfo(emailAddress);
    }

    /**
     * Unwraps the domain value so both factories store the same plain string form.
     */
    public static UsedEmailInfo of(EmailAddress emailAddress) {
        return new UsedEmailInfo(emailAddress.value());
    }

    @Override
    public String toString() {
        // This replaces the Lombok-generated toString and is the format parse expects. Example:
        // "ab" has bytes 0x61 0x62, which encode without padding to "YWI", giving "EMAIL_OTP-YWI".
        return METHOD_PREFIX + Base64.encodeBase64URLSafeString(emailAddress.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * There are three rejections, each logged at debug level: a blank string, a string without the
     * exact, case-sensitive prefix, and a string that is only the prefix. Otherwise the remainder
     * is Base64-decoded and read as UTF-8, so "EMAIL_OTP-YWI" yields the address "ab".
     */
    public static Optional<UsedEmailInfo> parse(String infoString) {
        if (StringUtils.isBlank(infoString)) {
            LOG.debug("Invalid used Email info (blank string)");
            return Optional.empty();
        }
        if (!infoString.startsWith(METHOD_PREFIX)) {
            LOG.debug("Invalid used Email info (invalid method): " + infoString);
            return Optional.empty();
        }
        String emailAddress = Strings.CS.removeStart(infoString, METHOD_PREFIX);
        if (emailAddress.isEmpty()) {
            LOG.debug("Invalid used Email info (empty email Address): " + infoString);
            return Optional.empty();
        }

        return Optional
                .of(new UsedEmailInfo(new String(Base64.decodeBase64(emailAddress), StandardCharsets.UTF_8)));
    }
}
