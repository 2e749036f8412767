/*
 * Holds a named credential with an optional timeout and renders it as the name followed by
 * ":idle:lifetime" in whole seconds, delegating the suffix to WafCredentialTimeout.
 */
package com.taldezo.iam.common.domain.model.auth.idpropagation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

import java.util.Optional;

import static com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout.idleTimeout;
import static com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime.lifetime;
import static com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialTimeout.wafCredentialTimeout;
import static java.time.Duration.ZERO;

@Value
@AllArgsConstructor
@Builder(toBuilder = true)
public class WafCredential {

    String credentialName;
    @NonFinal
    Optional<WafCredentialTimeout> credentialTimeout;

    private WafCredential(final String credentialName) {
        this.credentialName = credentialName;
        this.credentialTimeout = Optional.empty();
    }

    /**
     * Starting from the private constructor makes an unset timeout Optional.empty() instead of
     * null, so formatForWaf works on builder-made credentials.
     */
    public static WafCredentialBuilder builder(final String name) {
        return new WafCredential(name).toBuilder();
    }

    // Without a timeout, idle timeout and lifetime are both written as zero seconds.
    public String formatForWaf() {
        // For name "db" with idle 300 s and lifetime 3600 s this yields "db:300:3600".
        return credentialName + credentialTimeout.map(WafCredentialTimeout::formatForWaf).orElse(
            wafCredentialTimeout(idleTimeout(ZERO), lifetime(ZERO)).formatForWaf());
    }
}
