/*
 * Builds a verifier from configuration that limits which headers may appear in an HTTP signature.
 * The configured header entries are mapped to plain headers on each call to create and handed to
 * HttpSignatureHeaderWhitelistVerifier, which performs the actual check.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureHeader;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureHeaderWhitelistVerifier;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureHeadersVerifier;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.stream.Collectors;

@Plugin(displayName = "Whitelist HTTP Signature Headers",
        description = "Verifies that only the whitelisted signature headers are included in the signature.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class HttpSignatureHeadersWhitelistConfig implements HttpSignatureHeadersVerifierConfig {

    @Override
    public HttpSignatureHeadersVerifier create(HttpRequest request) {
        // The request argument is not used. The list is rebuilt on every call from the configured
        // entries, in configured order and with duplicates kept.
        List<HttpSignatureHeader> allowedSignatureHeaders = allowedHttpSignatureHeaders.stream()
                .map(HttpSignatureHeaderConfig::header)
                .collect(Collectors.toList());

        return new HttpSignatureHeaderWhitelistVerifier(allowedSignatureHeaders);
    }

    /**
     * Declared as required with at least one entry, so an empty allow list is not a valid
     * configuration.
     */
    @PluginListProperty(displayName = "Allowed Signed Headers",
            optional = false,
            minElements = 1,
            description = "Defines which headers are allowed to be included in the signature. "
                    + "If the signature contains a header that is not whitelisted, the verification fails.")
    private List<HttpSignatureHeaderConfig> allowedHttpSignatureHeaders;
}
