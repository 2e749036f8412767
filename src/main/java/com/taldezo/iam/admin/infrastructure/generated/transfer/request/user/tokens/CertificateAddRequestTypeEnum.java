/*
 * Single-constant enum whose toString returns the fixed type string "user.token.x509.add" for
 * certificate-add token requests.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.request.user.tokens;

public enum CertificateAddRequestTypeEnum {
  TYPE("user.token.x509.add");

  private final String type;

  CertificateAddRequestTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
