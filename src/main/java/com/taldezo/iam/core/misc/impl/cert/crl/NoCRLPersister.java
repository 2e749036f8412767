/*
 * Persister that stores nothing: persist discards the CRL and load always returns empty, so
 * MultiIssuerConfigurableHTTPCrlObtainer always falls through to its delegate obtainer.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.core.misc.impl.cert.crl.MultiIssuerCRLChecker.MedusaX509CRL;
import com.taldezo.iam.core.misc.impl.cert.crl.MultiIssuerConfigurableHTTPCrlObtainer.MedusaCRLPersister;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.Optional;

import lombok.Builder;

/** A persister for the {@link MultiIssuerConfigurableHTTPCrlObtainer} which does nothing. */
@Plugin(description = "A persister that does nothing.")
public final class NoCRLPersister implements MedusaCRLPersister {

    @Builder
    public NoCRLPersister() {}

    @Override
    public void persist(String url, MedusaX509CRL crl) {}

    @Override
    public Optional<MedusaX509CRL> load(String url) {
        // Empty rather than null, because the obtainer calls isPresent on the result.
        return Optional.empty();
    }
}
