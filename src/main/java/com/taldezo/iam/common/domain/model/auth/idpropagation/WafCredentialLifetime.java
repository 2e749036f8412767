/*
 * Wraps a lifetime Duration and renders it as a colon plus whole seconds; getSeconds drops any
 * fraction, so 59.9 s gives ":59".
 */
package com.taldezo.iam.common.domain.model.auth.idpropagation;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import java.time.Duration;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class WafCredentialLifetime {

    Duration lifetime;

    public static WafCredentialLifetime lifetime(final Duration lifetime) {
        return new WafCredentialLifetime(lifetime);
    }

    public String formatForWaf() {
        return ":" + lifetime.getSeconds();
    }

}
