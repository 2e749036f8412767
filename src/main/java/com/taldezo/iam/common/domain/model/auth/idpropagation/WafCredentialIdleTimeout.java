/*
 * Wraps an idle-timeout Duration and renders it as a colon plus whole seconds; getSeconds drops
 * any fraction, so 90.5 s gives ":90".
 */
package com.taldezo.iam.common.domain.model.auth.idpropagation;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import java.time.Duration;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class WafCredentialIdleTimeout {

    Duration idleTimeout;

    public static WafCredentialIdleTimeout idleTimeout(final Duration idleTimeout) {
        return new WafCredentialIdleTimeout(idleTimeout);
    }

    public String formatForWaf() {
        return ":" + idleTimeout.getSeconds();
    }

}
