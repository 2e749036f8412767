package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Optional;

import org.apache.commons.lang3.Strings;

/**
 * Computes the password variant a browser submits from a Latin-1 (Windows-1252) encoded form.
 */
public class Latin1PasswordVariants {
    private static final ELogger LOG = ELoggerFactory.getLogger(Latin1PasswordVariants.class);
    /**
     * Resolved once when the class loads. If the JVM lacks Windows-1252, every call returns empty.
     */
    private static final Optional<Charset> WIN1252 = windows1252Charset();

    private static Optional<Charset> windows1252Charset() {
        try {
            return Optional.of(Charset.forName("Windows-1252"));
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            LOG.warn(
                    LogTypes.PLUGIN_INFO,
                    "Charset 'Windows-1252' not available. Legacy password support is disabled: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Returns empty when Windows-1252 is missing or the variant equals the input. Example: "€"
     * encodes to 0x80, which read as ISO-8859-1 becomes U+0080. "Ω" becomes "&#937;".
     */
    public Optional<String> browserStyleLatin1PasswordVariant(String password) {
        if (WIN1252.isEmpty()) {
            return Optional.empty();
        }

        // characters not encodable in Windows-1252 become HTML numeric character references
        StringBuilder sb = new StringBuilder();
        // Walks UTF-16 chars, not code points; a surrogate pair is consumed as one unit below.
        for (int i = 0; i < password.toCharArray().length; i++) {
            char c = password.charAt(i);
            if (WIN1252.get().newEncoder().canEncode(c)) {
                sb.append(new String(Character.toString(c).getBytes(WIN1252.get()), StandardCharsets.ISO_8859_1));
            } else {
                // codePointAt joins a surrogate pair into one number. For example, U+1F600 becomes
                // "&#128512;".
                sb.append("&#" + password.codePointAt(i) + ";");
                if (Character.isHighSurrogate(c)) {
                    // Skips the low surrogate so the pair yields a single reference, not two.
                    i++;
                }
            }
        }
        String newPassword = sb.toString();
        // Plain ASCII such as "abc" comes back unchanged, so no variant is returned.
        if (Strings.CS.equals(password, newPassword)) {
            return Optional.empty();
        }
        return Optional.of(newPassword);
    }
}
