/*
 * Holds a relying party ID as a string that passed Guava's domain-name syntax check. The private
 * constructor enforces the check, so every instance made through relyingPartyId is valid.
 */
package com.taldezo.iam.fido.api.domain.model;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.net.InternetDomainName;

import lombok.NonNull;

@lombok.Value
@lombok.Getter
public class FidoRelyingPartyId {

  private static final ELogger LOG = ELoggerFactory.getLogger(FidoRelyingPartyId.class);

  @NonNull
  String id;

  private FidoRelyingPartyId(@NonNull String id) {
    if (!isValid(id)) {
      throw new IllegalArgumentException(String.format("The string '%s' is not a valid relying party id", id));
    }
    this.id = id;
  }

  public static FidoRelyingPartyId relyingPartyId(String rpId) {
    return new FidoRelyingPartyId(rpId);
  }

  // we use guava here for simple domain checks
  public static boolean isValid(@NonNull String rpId) {
    // Only the syntax is checked and no DNS lookup is made. A null argument fails Lombok's null
    // check.
    return InternetDomainName.isValid(rpId);
  }

  @Override
  public String toString() {
    return id;
  }
}
