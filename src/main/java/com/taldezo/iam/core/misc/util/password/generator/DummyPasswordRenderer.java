/*
 * Implements the password renderer contract without building any document: the new password is
 * sent to the class logger instead of the output stream.
 */
package com.taldezo.iam.core.misc.util.password.generator;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.io.OutputStream;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Dummy password renderer that just outputs the password into the log.
 */
@Plugin(description = "Dummy password renderer that just outputs the password to the log.")
@Builder
@NoArgsConstructor
public class DummyPasswordRenderer implements PasswordRenderer {

    /** Logger of this class. */
    private static final ELogger LOG = ELoggerFactory.getLogger(DummyPasswordRenderer.class);

    /**
     * Ignores the language, the parameter map and the output stream, so the caller receives no
     * bytes.
     */
    @Override
    public void renderPassword(String plainPassword, String language, Map<String, Object> parameterMap, OutputStream os) {
        // Logged at info level, so it shows wherever info logging is on.
        LOG.info("Password rendered by DummyPasswordRenderer: " + plainPassword);
    }
}
