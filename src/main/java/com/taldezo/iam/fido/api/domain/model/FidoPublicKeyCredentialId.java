/*
 * Holds a FIDO public-key credential ID as a ByteSequence whose length is checked when it is
 * built, from either raw bytes or a Base64url string. Equality and hash code depend only on the
 * byte content, and toString shows a shortened Base64url form.
 */
package com.taldezo.iam.fido.api.domain.model;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;

import java.util.Base64;

import lombok.NonNull;

import org.apache.commons.lang3.Validate;

@lombok.EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class FidoPublicKeyCredentialId implements FidoBinaryValue {
  private static final int MINIMAL_NUMBER_OF_BYTES= 16;
  private static final int MAXIMAL_NUMBER_OF_BYTES = 65535;
  private static final int NUMBER_OF_CHARACTERS_DISPLAYED = 50;
  @NonNull
  @lombok.EqualsAndHashCode.Include
  private final ByteSequence id;


  private FidoPublicKeyCredentialId(byte[] bytes) {
    // Lengths outside 16 to 65535 inclusive throw IllegalArgumentException, so a 15-byte array is
    // rejected and a 16-byte one is accepted.
    Validate.inclusiveBetween(MINIMAL_NUMBER_OF_BYTES, MAXIMAL_NUMBER_OF_BYTES, bytes.length,
      String.format("Invalid number of bytes. A FIDO public-key credential ID needs to have between %d and %d bytes",
        MINIMAL_NUMBER_OF_BYTES, MAXIMAL_NUMBER_OF_BYTES));
    this.id = ByteSequence.byteSequence(bytes);
  }

  public static FidoPublicKeyCredentialId publicKeyCredentialId(byte[] bytes) {
    return new FidoPublicKeyCredentialId(bytes);
  }
  
  public static FidoPublicKeyCredentialId publicKeyCredentialId(@NonNull String base64UrlString) {
    // Text that is not valid Base64url makes the decoder throw IllegalArgumentException before the
    // length check runs.
    return new FidoPublicKeyCredentialId(Base64.getUrlDecoder().decode(base64UrlString));
  }
  @Override
  public byte[] bytes() {
    return id.bytes();
  }
  
  public byte[] sha512() {
    return id.sha512().bytes();
  }

  public String base64Url() {
    return id.base64Url();
  }

  public String asTruncatedString() {
    return id.base64UrlTruncated(NUMBER_OF_CHARACTERS_DISPLAYED);
  }
  
  @Override
  public String toString() {
    return asTruncatedString();
  }
}
