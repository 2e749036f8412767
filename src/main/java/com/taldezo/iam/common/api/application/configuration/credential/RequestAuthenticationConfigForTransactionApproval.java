/*
 * Marker interface without members that narrows RequestAuthenticationConfig to transaction
 * approval.
 */
package com.taldezo.iam.common.api.application.configuration.credential;

public interface RequestAuthenticationConfigForTransactionApproval extends RequestAuthenticationConfig {
}
