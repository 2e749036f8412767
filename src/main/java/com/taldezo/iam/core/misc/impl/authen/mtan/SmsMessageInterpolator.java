package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.core.misc.format.ExtendedMessageFormatReplacer;
import com.taldezo.iam.core.misc.format.FormatterException;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.Strings;

/**
 * Utility class with methods supporting an extended message format for SMS messages. @see {@link
 * ExtendedMessageFormatReplacer }
 * <p>
 * In addition to the placeholder replacement of {@link ExtendedMessageFormatReplacer}, the following variables are supported:
 * <dl>
 * <dt><code>$TOKEN$</code></dt>
 * <dd>The token value. It is inserted before any other placeholder is replaced.</dd>
 * <dt><code>Now</code></dt>
 * <dd>The current date and time.</dd>
 * </dl>
 */
public final class SmsMessageInterpolator {

    public static final String TOKEN_VARIABLE = "$TOKEN$";
    public static final String MESSAGE_PARAMETER_NOW = "Now";


    /**
     * The token is substituted as a literal, case-sensitive replacement of every occurrence. This
     * happens before ExtendedMessageFormatReplacer runs, so $TOKEN$ needs no placeholder syntax.
     */
    public static String applyReplacementsToMessage(
            String template, Otp token, Locale locale) throws FormatterException {

        String intermediateMessage = Strings.CS.replace(template, TOKEN_VARIABLE, token.rawValue());

        // the "Now" variable is provided programmatically, not by configuration
        Map<String, Object> smsVariables = Map.of(MESSAGE_PARAMETER_NOW, new Date());

        // "Now" is taken at call time, so each message carries its own send time.
        return ExtendedMessageFormatReplacer.replacePlaceholders(intermediateMessage, smsVariables, locale);
    }

    /**
     * Throws even when called through reflection, so this utility class is never instantiated.
     */
    private SmsMessageInterpolator() {
        throw new AssertionError();
    }
}
