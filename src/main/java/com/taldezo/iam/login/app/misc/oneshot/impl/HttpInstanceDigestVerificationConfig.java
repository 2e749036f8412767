/*
 * Configures RFC 3230 instance-digest checking of request bodies and builds the verifier.
 * verifier() wraps digestVerifier(), which maps each configured algorithm entry to its algorithm.
 * Only when an audit logger entry is set does it add a logger, whose name comes from that entry.
 * Each verifier() call builds a new verifier from the current fields.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.digest.HttpDigestVerificationLogger;
import com.taldezo.iam.core.domain.model.http.digest.HttpDigestVerifier;
import com.taldezo.iam.core.domain.model.http.digest.HttpInstanceDigestAlgorithm;
import com.taldezo.iam.core.domain.model.http.digest.HttpInstanceDigestRequestVerifier;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import static com.taldezo.iam.core.domain.model.http.digest.HttpDigestVerifier.httpDigestVerifier;

/**
 * Verification is listed before audit logging, and only the verification group is listed as open.
 */
@Plugin(
        displayName = "HTTP Instance Digest Verification",
        description = "Verifies the HTTP Instance Digest according to <a href=\"https://tools.ietf.org/html/rfc3230\">RFC 3230</a>."
)
@Groups(
        groupSequence = {
                HttpInstanceDigestVerificationConfig.VERIFICATION,
                HttpInstanceDigestVerificationConfig.AUDIT_LOGGING
        },
        openGroups = {
                HttpInstanceDigestVerificationConfig.VERIFICATION
        }
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class HttpInstanceDigestVerificationConfig {

    static final String VERIFICATION = "Verification";
    static final String AUDIT_LOGGING = "Audit Logging";

    // At least one entry is required. The order of entries is kept when they are mapped to
    // algorithms.
    @PluginListProperty(
            description = "Allowed algorithms that the digest must use.",
            minElements = 1,
            optional = false
    )
    @GroupProperty(groupIdentifier = VERIFICATION)
    private List<HttpInstanceDigestAlgorithmConfig> allowedAlgorithms;

    // Optional; null means digests are verified without any audit logger.
    @PluginProperty(
            description = "Enables logging of digest verification information. "
                    + "Successfully verified digests and request body contents will be logged. This allows to verify digests at a later point "
                    + "in time."
                    + "<p><b>Security Warning</b>: Request bodies often contain sensitive information and should therefore not be logged."
                    + " If this feature is enabled, it is highly recommended that these logs are redirected to a special destination "
                    + "using the Logger Name."
                    + "</p>",
            optional = true
    )
    @GroupProperty(groupIdentifier = AUDIT_LOGGING)
    private HttpSignatureAuditLoggerConfig auditLogger;


    public HttpInstanceDigestRequestVerifier verifier() {
        return new HttpInstanceDigestRequestVerifier(
                digestVerifier()
        );
    }

    private HttpDigestVerifier digestVerifier() {
        // The presence of the entry alone selects the logging variant. An entry with a blank
        // logger name still enables logging, just under the default logger.
        if (auditLogger != null) {
            return httpDigestVerifier(
                    allowedAlgorithms(),
                    logger()
            );
        }
        return httpDigestVerifier(
                allowedAlgorithms()
        );
    }

    private List<HttpInstanceDigestAlgorithm> allowedAlgorithms() {
        // Builds a fresh list on each call; for example, two entries give a two-element list in
        // the same order.
        return allowedAlgorithms.stream()
                .map(HttpInstanceDigestAlgorithmConfig::algorithm)
                .collect(Collectors.toList());
    }

    private HttpDigestVerificationLogger logger() {
        final Optional<String> loggerName = auditLogger.loggerName();
        // loggerName() already filters out null and blank names, so a present value is non-blank.
        if (loggerName.isPresent()) {
            return new HttpDigestVerificationLogger(ELoggerFactory.getLogger(loggerName.get()));
        }
        // The fallback uses the logger named after HttpDigestVerificationLogger, so logs still
        // have a destination when no name is configured.
        return new HttpDigestVerificationLogger(ELoggerFactory.getLogger(HttpDigestVerificationLogger.class));
    }
}
