/*
 * Supplies the consent screen's client. It reads the client id from the authorization code grant
 * request held in the session attribute and loads that client through the client loader.
 */
package com.taldezo.iam.oauth2.domain.model.provider;

import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@AllArgsConstructor
@FieldDefaults(level = PRIVATE, makeFinal = true)
public class OAuth2ConsentClientProviderImpl implements OAuth2ConsentClientProvider {

  OAuth2AuthorizationCodeGrantFlowSessionAttribute sessionAttribute;
  OAuth2ClientLoader clientLoader;

  @Override
  public OAuth2Client provide() {
    // The client is loaded again on each call, because nothing is cached here.
    return clientLoader.loadClient(sessionAttribute.request().clientId());
  }
}
