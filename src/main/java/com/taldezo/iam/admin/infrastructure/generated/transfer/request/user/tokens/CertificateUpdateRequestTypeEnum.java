/*
 * Single-constant enum whose toString returns the fixed type string "user.token.x509.update" for
 * certificate-update token requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.user.tokens;

public enum CertificateUpdateRequestTypeEnum {
  TYPE("user.token.x509.update");

  private final String type;

  CertificateUpdateRequestTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
