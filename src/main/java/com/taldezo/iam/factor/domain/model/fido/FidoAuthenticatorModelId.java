/*
 * Wraps a 16-byte authenticator attestation identifier and keeps both the raw bytes and a UUID
 * built from them. An instance can come from raw bytes or from a UUID string; the string is turned
 * back into the same 16 bytes, so both paths give equal objects for the same id. The UUID drives
 * toString, while the bytes drive bytes() and the emptiness check.
 */
package com.taldezo.iam.factor.domain.model.fido;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.fido.api.domain.model.FidoBinaryValue;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.Validate;

/**
 * Authenticator Attestation Globally Unique ID (AAGUID).
 */
@EqualsAndHashCode
@FieldDefaults(makeFinal = true, level = PRIVATE)
public final class FidoAuthenticatorModelId implements FidoBinaryValue {

  private static final ELogger LOG = ELoggerFactory.getLogger(FidoAuthenticatorModelId.class);

  private static final int EXPECTED_AAGUID_LENGTH = 16;
  private static final String EMPTY_AAGUID = "00000000000000000000000000000000";

  @NonNull ByteSequence aaguid;
  UUID uuid;

  private FidoAuthenticatorModelId(byte[] aaguid) {
    Validate.isTrue(aaguid.length == EXPECTED_AAGUID_LENGTH, "AAGUID must consist of exactly %d bytes", EXPECTED_AAGUID_LENGTH);

    this.aaguid = ByteSequence.byteSequence(aaguid);
    // The first eight bytes become the most significant half and the last eight the least, each
    // read big-endian, so toString gives the hyphenated UUID form of the bytes.
    this.uuid = new UUID(
        Longs.fromByteArray(Arrays.copyOfRange(aaguid, 0, 8)),
        Longs.fromByteArray(Arrays.copyOfRange(aaguid, 8, 16)));
  }

  /**
   * @throws IllegalArgumentException if the parameter {@code aaguid} does not consist of exactly {@code EXPECTED_AAGUID_LENGTH}
   * bytes.
   */
  public static FidoAuthenticatorModelId authenticatorAaguid(byte[] aaguid) {
    return new FidoAuthenticatorModelId(aaguid);
  }

  /**
   * UUID.fromString throws IllegalArgumentException on malformed text. The halves are written back
   * big-endian, so the constructor rebuilds an identical UUID.
   */
  public static FidoAuthenticatorModelId authenticatorAaguid(String aaguid) {
    UUID uuidRepresentation = UUID.fromString(aaguid);
    return authenticatorAaguid(Bytes.concat(
        Longs.toByteArray(uuidRepresentation.getMostSignificantBits()),
        Longs.toByteArray(uuidRepresentation.getLeastSignificantBits())));
  }

  /**
   * Both the UUID parse and the length check throw IllegalArgumentException, which is logged at
   * debug level and turned into false.
   */
  public static boolean isValid(String aaguid) {
    try {
      authenticatorAaguid(aaguid);
      return true;
    } catch (IllegalArgumentException e) {
      LOG.debug(String.format("The string '%s' is not a valid FIDO authenticator model ID. Cause: %s", aaguid, e.getMessage()));
      return false;
    }
  }

  /**
   * Compares the hex form of the bytes with EMPTY_AAGUID; FidoAuthenticatorInfo.from uses this
   * check to drop ids equal to that constant.
   */
  public boolean isNotEmpty() {
    return !EMPTY_AAGUID.equals(this.aaguid.hex());
  }

  @Override
  public String toString() {
    return uuid.toString();
  }

  @Override
  public byte[] bytes() {
    return aaguid.bytes();
  }
}
