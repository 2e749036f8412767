/*
 * Empty marker type for WafCredentialProvider configurations; declares no methods.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

public interface WafCredentialProviderConfig {
}
