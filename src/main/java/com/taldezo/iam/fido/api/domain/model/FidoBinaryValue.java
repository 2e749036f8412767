/*
 * Exposes the raw bytes behind a binary FIDO value.
 */
package com.taldezo.iam.fido.api.domain.model;

public interface FidoBinaryValue {
  byte[] bytes();
}
