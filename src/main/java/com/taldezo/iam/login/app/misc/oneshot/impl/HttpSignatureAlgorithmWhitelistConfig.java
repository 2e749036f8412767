/*
 * Restricts which algorithm an HTTP Signature may declare. verifier() converts the configured
 * strings into algorithm identifiers through signatureAlgorithmIdentifiers and passes them to the
 * whitelist verifier. It builds that verifier anew on each call, from the list as it is at that
 * moment.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureAlgorithmVerifier;
import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureAlgorithmWhitelistVerifier;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import static com.taldezo.iam.core.domain.model.http.signature.verifier.SignatureAlgorithmIdentifier.signatureAlgorithmIdentifiers;

@Plugin(
        displayName = "HTTP Signature Algorithm Whitelist",
        description = "Verifies that whitelisted signing algorithm is used."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class HttpSignatureAlgorithmWhitelistConfig implements HttpSignatureAlgorithmVerifierConfig {

    /**
     * At least one entry is required. Entries follow Java signature algorithm naming, such as
     * SHA256withRSA for a SHA-256 digest signed with RSA.
     */
    @StringListProperty(
            description = "The allowed signature algorithms. The value can be provided in any letter case. "
                    + "The format specified by Java is &lt;digest&gt;with&lt;encryption&gt;and&lt;mgf&gt;, where the mgf is optional.",
            minElements = 1,
            exampleElements = {
                    "SHA256withRSA",
                    "SHA384withRSA",
                    "SHA512withRSA",
                    "SHA256withDSA",
                    "SHA384withDSA",
                    "SHA512withDSA",
                    "SHA256withECDSA",
                    "SHA384withECDSA",
                    "SHA512withECDSA",
            },
            optional = false
    )
    private List<String> allowedSignatureAlgorithms;

    @Override
    public HttpSignatureAlgorithmVerifier verifier() {
        // The conversion runs on every call, so each verifier gets its own identifier collection
        // built from the current list.
        return HttpSignatureAlgorithmWhitelistVerifier.httpSignatureAlgorithmWhitelistVerifier(
                signatureAlgorithmIdentifiers(allowedSignatureAlgorithms)
        );
    }
}
