/*
 * Renders a password letter as plain text by filling ${name} placeholders in a configured template
 * from the parameter map plus the password. The result is written to the given stream in the
 * configured encoding. The caller's map is modified: the password is added, and with debug logging
 * it is then masked for the log line.
 */
package com.taldezo.iam.core.misc.util.password.generator;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.text.StringSubstitutor;

/**
 * Simple password renderer using a shell like variable syntax to produce a text file.
 * Available data:
 * <br/><code>${password}</code>
 * <br/><code>${DateString}</code>
 * <br/><code>${any context data key}</code>
 * <br/>
 * <br/>Example:
 * <br/><code>text-file-password-renderer.template = ${userid};${password};${firstname};${lastname}</code>
 * <br/>
 *
 */
@Plugin(description = "Simple password renderer using a shell like variable syntax to produce a text file. Available data:"
        + "<br/>"
        + "<code>${password}</code>"
        + "<br/>"
        + "<code>${DateString}</code>"
        + "<br/>"
        + "<code>${any context data key}</code>"
        + "<br/>"
        + "Example:"
        + "<br/>"
        + "<code>text-file-password-renderer.template = ${userid};${password};${firstname};${lastname}</code>"
        + "<br/>")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TextFilePasswordRenderer implements PasswordRenderer {

    /** Name ouf variable containing the new plaintext password. */
    private static final String PASSWORD_VARIABLE_NAME = "password";

    /**
     * Required template; each ${key} takes the map value for that key, e.g.
     * "${userid};${password}" with userid=u1 and password=x1 yields "u1;x1".
     */
    @StringProperty(description = "The text template. Available data:"
                                + "<br/><code>${password}</code> - the new plaintext password"
                                + "<br/><code>${DateString}</code> - the current date dd.MM.yyyy formatted"
                                + "<br/><code>${context data key}</code> - any context data field as configured in the user persister"
                                + "<br/>",
                    optional = false,
                    suggestedValues = { "${userid};${password}", "User: ${userid}, Password: ${password}, Generated: ${DateString}" })
    private String template;

    /**
     * Used as a charset name for String.getBytes; an unknown name raises
     * UnsupportedEncodingException, an IOException, which ends up as PasswordRendererException.
     */
    @StringProperty(description = "The output encoding.",
            optional = true,
            defaultValue = "UTF-8",
            allowedValues = { "UTF-8", "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "ISO-8859-15" })
    private String encoding;

    /** Logger for this class. */
    private static final ELogger LOG = ELoggerFactory.getLogger(TextFilePasswordRenderer.class);

    /** {@inheritDoc} */
    @Override
    public void renderPassword(String plainPassword, String language, Map<String, Object> parameterMap, OutputStream os) throws PasswordRendererException {
        // Writes into the caller's map, so a null or unmodifiable map fails here, and the password
        // stays in the map after the call unless the debug branch masks it.
        parameterMap.put(PASSWORD_VARIABLE_NAME, plainPassword);
        // Rendered before any masking, so the output holds the real password; placeholders without
        // a matching key stay as written.
        String outString = new StringSubstitutor(parameterMap).replace(template);
        try {
            if (LOG.isDebugEnabled()) {
                // Overwrites the password so the second substitution logs the layout without it;
                // the map keeps this mask after the call.
                parameterMap.put(PASSWORD_VARIABLE_NAME, "******");
                LOG.debug("renderPassword() - rendering: " + new StringSubstitutor(parameterMap).replace(template));
            }
            // The stream is flushed but not closed, so closing stays with the caller.
            os.write(outString.getBytes(encoding));
            os.flush();
        } catch (IOException e) {
            throw new PasswordRendererException("IO error", e);
        }
    }
}
