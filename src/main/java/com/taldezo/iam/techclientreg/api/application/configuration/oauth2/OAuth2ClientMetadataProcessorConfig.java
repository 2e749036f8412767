/*
 * Empty marker type to which processor logic is bound through a LogicForConfig annotation.
 */
package com.taldezo.iam.techclientreg.api.application.configuration.oauth2;

public interface OAuth2ClientMetadataProcessorConfig {
}
