/*
 * Starts the WAF-enforced timeouts of a flow tag by handing the control cookie service a single
 * credential named by a fixed internal prefix plus the tag name. The optional lifetime and idle
 * timeout lengths are turned into durations for the credential's timeout, and a length that is
 * absent stays empty. The expiry check in this package looks for a role with the same prefixed
 * name, so both classes rely on this prefix.
 */
package com.taldezo.iam.flow.shared.application.service.tag;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredential;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialTimeout;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.domain.model.tag.TagIdleTimeoutLength;
import com.taldezo.iam.flow.domain.model.tag.TagLifetimeLength;
import com.taldezo.iam.flow.domain.model.tag.WafTagTimeoutStarter;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class ControlCookieTagTimeoutStarter implements WafTagTimeoutStarter {

    /**
     * Package-visible so the expiry check can build the identical role name; a tag named ABC
     * becomes the credential _INT_IAM_TAG_ABC.
     */
    static final String INT_TIMEOUT_TAG_PREFIX = "_INT_IAM_TAG_";

    private final AirlockControlCookieService cookieService;

    @Inject
    public ControlCookieTagTimeoutStarter(AirlockControlCookieService cookieService) {
        this.cookieService = cookieService;
    }

    @Override
    public void start(TagName tagName, Optional<TagLifetimeLength> lifetime, Optional<TagIdleTimeoutLength> idleTimeout) {
        cookieService.addCredentialsWithKeepSessionId(wafCredentials(tagName, lifetime, idleTimeout));
    }

    private static Collection<WafCredential> wafCredentials(TagName tagName, Optional<TagLifetimeLength> lifetime, Optional<TagIdleTimeoutLength> idleTimeout) {
        // Each optional length is mapped to its own typed timeout value, so an empty length gives
        // an empty timeout rather than a default.
        var wafCredentialTimeout = WafCredentialTimeout.wafCredentialTimeout(
                idleTimeout.map(TagIdleTimeoutLength::duration).map(WafCredentialIdleTimeout::idleTimeout),
                lifetime.map(TagLifetimeLength::duration).map(WafCredentialLifetime::lifetime)
        );

        return List.of(
                WafCredential
                        .builder(INT_TIMEOUT_TAG_PREFIX + tagName.name())
                        .credentialTimeout(wafCredentialTimeout)
                        .build()
        );
    }
}
