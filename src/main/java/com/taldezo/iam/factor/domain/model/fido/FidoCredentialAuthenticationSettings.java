/*
 * Immutable authentication settings for a FIDO credential: timeout, user verification preference
 * and allowed transports, each required non-null by the record.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.factor.domain.model.fido.registration.FidoUserVerificationPreference;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

/**
 * The authentication settings of a fido credential.
 */
@Builder
public record FidoCredentialAuthenticationSettings(@NonNull FidoTimeout authenticationTimeout,
                                                   @NonNull FidoUserVerificationPreference userVerification,
                                                   @NonNull Set<FidoTransport> transports) {
    /**
     * The list follows the iteration order of the given Set, which a general Set does not fix.
     */
    public List<String> transportsAsStrings() {
        return transports.stream().map(FidoTransport::getValue).toList();
    }
}
