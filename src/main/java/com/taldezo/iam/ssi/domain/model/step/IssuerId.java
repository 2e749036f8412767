package com.taldezo.iam.ssi.domain.model.step;

import java.util.Objects;

/**
 * The DID of the issuer.
 *
 * @param id the DID
 */
public record IssuerId(
  String id
) {
  @Override
  public boolean equals(Object o) {
    // Exact, case-sensitive string comparison; a null id throws NullPointerException here.
    if (o instanceof IssuerId(String otherId)) {
      return id.equals(otherId);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
