/*
 * Poll outcome from the SSI provider: still waiting, completed or failed.
 */
package com.taldezo.iam.ssi.domain.model;

public enum SsiPollingStatus {
  PENDING,
  SUCCESS,
  FAILED
}
