/*
 * Two-valued flag reporting whether passwordless sign-in is known to be possible.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

public enum FidoPasswordlessCapabilityData {
  POSSIBLE,
  UNKNOWN;
}
