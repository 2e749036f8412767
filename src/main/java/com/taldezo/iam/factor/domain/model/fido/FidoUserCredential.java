/*
 * Models a user's registered FIDO credential: owner, relying party, key identifier, optional
 * attestation and authenticator data, registration time and usage statistics. Only the display
 * name and the locked flag can change after building. Equality uses the credential id alone.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationCertificate;
import com.taldezo.iam.fido.api.domain.model.FidoCredential;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

import jakarta.annotation.Nonnull;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Builder
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class FidoUserCredential implements FidoCredential {
    /**
     * The only field in equals and hashCode; it is left out of toString, as are the key
     * identifier, passwordless flag, attestation and authenticator info.
     */
    @EqualsAndHashCode.Include
    @ToString.Exclude
    @NonNull FidoCredentialId id;
    @NonNull UserId userId;
    @NonNull FidoCredentialName name;
    @NonNull FidoRelyingPartyId relyingPartyId;
    @ToString.Exclude
    @NonNull FidoPublicKeyCredentialId publicKeyCredentialId;

    @ToString.Exclude
    @NonNull FidoPasswordlessCapability passwordless;

    /**
     * Optional attestation certificate. May be missing.
     */
    @ToString.Exclude
    @NonNull Optional<FidoAttestationCertificate> attestationCertificate;
    @ToString.Exclude
    @NonNull Optional<FidoAuthenticatorInfo> authenticatorInfo;
    @NonNull Instant registeredAt;
    /**
     * No getter is generated; usage data is read only through firstUsedAt, lastUsedAt and
     * totalUsages.
     */
    @Getter(AccessLevel.NONE)
    @NonNull TokenUsage usage;
    @NonFinal
    @NonNull FidoCredentialDisplayName displayName;
    /** Whether this credential is locked. */
    @NonFinal
    boolean locked;

    @Nonnull
    @Override
    public FidoCredentialId getId() {
        return id;
    }

    public Optional<Instant> firstUsedAt() {
        return Optional.ofNullable(usage.getFirstUsageDate()).map(Date::toInstant);
    }

    public Optional<Instant> lastUsedAt() {
        return Optional.ofNullable(usage.getMostRecentUsageDate()).map(Date::toInstant);
    }

    public Integer totalUsages() {
        return usage.getTotalUsages();
    }

    /**
     * Locks this credential for further usage.
     *
     * @return flag indicating whether the credential was unlocked before
     */
    public boolean lock() {
        // Returns false without change when already locked, so the result tells whether this call
        // changed state; unlock mirrors this.
        if (locked) {
            return false;
        }
        locked = true;
        return true;
    }

    /**
     * Unlocks this credential for further usage.
     *
     * @return flag indicating whether the credential was locked before
     */
    public boolean unlock() {
        if (!locked) {
            return false;
        }
        locked = false;
        return true;
    }

    public void setDisplayName(String newDisplayName) {
        // Passes the raw string through the FidoCredentialDisplayName factory instead of storing
        // it directly.
        this.displayName = FidoCredentialDisplayName.credentialDisplayName(newDisplayName);
    }
}
