/*
 * Flags that control how the code-grant request handler behaves.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

public interface OAuth2CodeGrantRequestHandlerSettings {

    boolean isIntegrationLogEnabled();

    boolean isRequireRedirectUri();

}
