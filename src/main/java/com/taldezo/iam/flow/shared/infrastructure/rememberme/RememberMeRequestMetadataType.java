/*
 * Marks remember-me request metadata as a create or renew request, each paired with a byte code.
 */
package com.taldezo.iam.flow.shared.infrastructure.rememberme;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
enum RememberMeRequestMetadataType {

  CREATE_REQUEST((byte) 1),
  RENEW_REQUEST((byte) 2);

  private final Byte dbValue;
}
