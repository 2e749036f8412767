package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationObject;
import com.taldezo.iam.factor.domain.model.fido.registration.ResidentKeyRequirement;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserHandle;
import com.taldezo.iam.fido.api.domain.model.FidoCredential;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
public final class FidoRegistrationCredential implements FidoCredential
{
  /**
   * matches() is used against this pattern, so the whole string must consist of letters and
   * hyphens. For example, "usb" and "usb-c" pass, while "usb nfc" (space) and the empty string
   * fail.
   */
  private static final Pattern VALID_TRANSPORT_PATTERN = Pattern.compile("[a-zA-Z-]+");

  @NonNull
  private final FidoCredentialId id;
  @NonNull
  private final FidoUserHandle userHandle;
  @NonNull
  private final FidoCredentialName name;
  @NonNull
  private final FidoCredentialDisplayName displayName;

  @NonNull
  private final FidoPublicKeyCredentialId publicKeyCredentialId;
  @NonNull
  private final FidoPublicKey publicKey;
  @NonNull
  private final FidoSignatureCounter signatureCounter;

  private final boolean residentRequested;
  /**
   * This is the only reference field allowed to be null. residentRequested is a separate flag and
   * is not derived from it.
   */
  @Nullable
  private final ResidentKeyRequirement residentKey;

  @NonNull
  private final FidoAttestationObject attestationObject;
  @NonNull
  private final Instant registeredAt;
  /**
   * No getter is generated for this field. Callers read usage only through the three derived
   * accessors below.
   */
  @NonNull
  @Getter(AccessLevel.NONE)
  private final TokenUsage usage;
  private final boolean locked;

  @NonNull
  private final Set<String> transports;

  @Builder(builderClassName = "ValidatingFidoRegistrationCredentialBuilder")
  FidoRegistrationCredential(@NonNull FidoCredentialId id, @NonNull FidoUserHandle userHandle,
      @NonNull FidoCredentialName name, @NonNull FidoCredentialDisplayName displayName,
      @NonNull FidoPublicKeyCredentialId publicKeyCredentialId, @NonNull FidoPublicKey publicKey,
      @NonNull FidoSignatureCounter signatureCounter, boolean residentRequested,
      @Nullable ResidentKeyRequirement residentKey, @NonNull FidoAttestationObject attestationObject,
      @NonNull Instant registeredAt, @NonNull TokenUsage usage, boolean locked,
      @NonNull Set<String> transports)
  {
    this.id = id;
    this.userHandle = userHandle;
    this.name = name;
    this.displayName = displayName;

    this.publicKeyCredentialId = publicKeyCredentialId;
    this.publicKey = publicKey;
    this.signatureCounter = signatureCounter;
    this.residentRequested = residentRequested;
    this.residentKey = residentKey;
    this.attestationObject = attestationObject;
    this.registeredAt = registeredAt;

    this.usage = usage;
    this.locked = locked;
    this.transports = transports;
  }

  public Optional<Instant> firstUsedAt()
  {
    return Optional.ofNullable(usage.getFirstUsageDate()).map(Date::toInstant);
  }

  public Optional<Instant> lastUsedAt()
  {
    return Optional.ofNullable(usage.getMostRecentUsageDate()).map(Date::toInstant);
  }

  /**
   * Returns a primitive int, unlike the Integer returned by the registered-credential class.
   */
  public int totalUsages()
  {
    return usage.getTotalUsages();
  }

  /**
   * Declaring the builder class with Lombok's builder name lets Lombok fill in the fields and
   * setters while keeping this custom build().
   */
  public static class ValidatingFidoRegistrationCredentialBuilder
  {
    public FidoRegistrationCredential build()
    {
      // Runs before construction, so an invalid transport throws IllegalArgumentException and no
      // object is created. A null transports set fails here with NullPointerException, before the
      // constructor's own check.
      this.validateTransports();
      return new FidoRegistrationCredential(/* id */ id, /* userHandle */ userHandle, /* name */ name,
                                            /* displayName */ displayName, /* publicKeyCredentialId */
                                            publicKeyCredentialId, /* publicKey */
                                            publicKey, /* signatureCounter */
                                            signatureCounter, /* residentRequested */ residentRequested, /* residentKey */
                                            residentKey, /* attestationObject */
                                            attestationObject, /* registeredAt */
                                            registeredAt, /* usage */ usage, /* locked */
                                            locked, /* transports */ transports);
    }

    private void validateTransports()
    {
      // An empty set passes, because no element is checked.
      transports.forEach(ValidatingFidoRegistrationCredentialBuilder::validateTransport);
    }

    private static void validateTransport(String transport)
    {
      // The length check runs first and short-circuits. A string of 51 letters is rejected even
      // though it fits the pattern, while one of 50 letters passes.
      if (transport.length() > 50 || !VALID_TRANSPORT_PATTERN.matcher(transport)
                                                             .matches())
      {
        throw new IllegalArgumentException("Invalid FIDO transport detected.");
      }
    }
  }
}
