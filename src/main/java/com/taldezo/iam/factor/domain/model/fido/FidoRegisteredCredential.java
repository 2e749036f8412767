/*
 * Models a FIDO credential that is already stored for a user, with Lombok generating the getters
 * and a builder. Usage data stays behind firstUsedAt, lastUsedAt and totalUsages, which read the
 * wrapped TokenUsage and turn dates into Instants. updateUsageStatistics is the only mutator, and
 * it replaces the usage record and the signature counter together.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.fido.api.domain.model.FidoCredential;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@Builder
@EqualsAndHashCode(of = "id")
public final class FidoRegisteredCredential implements FidoCredential
{
  @NonNull
  private final FidoCredentialId id;
  @NonNull
  private final FidoPublicKeyCredentialId publicKeyCredentialId;
  @NonNull
  private final FidoUserPrincipal fidoUser;
  @NonNull
  private final FidoPublicKey publicKey;
  /**
   * Not final, because updateUsageStatistics replaces it after each use.
   */
  @NonNull
  private FidoSignatureCounter signatureCounter;
  @NonNull
  @Getter(AccessLevel.NONE)
  private TokenUsage usage;
  private final boolean locked;
  @NonNull
  private final Set<String> transports;

  @Override
  public FidoCredentialId getId()
  {
    return id;
  }

  public Optional<Instant> firstUsedAt()
  {
    // A missing first-usage date becomes an empty Optional rather than a null Instant.
    return Optional.ofNullable(usage.getFirstUsageDate()).map(Date::toInstant);
  }

  public Optional<Instant> lastUsedAt()
  {
    return Optional.ofNullable(usage.getMostRecentUsageDate()).map(Date::toInstant);
  }

  public Integer totalUsages()
  {
    return usage.getTotalUsages();
  }

  public void updateUsageStatistics(FidoSignatureCounter newSignatureCounter)
  {
    // The use is stamped with the current wall-clock time, not a time supplied by the caller.
    this.usage = TokenUsage.usedAt(usage, new Date());
    this.signatureCounter = newSignatureCounter;
  }

  @Override
  public String toString()
  {
    return String.format("FIDO credential(ID='%s', public-key credential ID='%s', relying party ID='%s')", id,
                         publicKeyCredentialId, fidoUser.getRelyingPartyId());
  }
}
