/*
 * JAX-RS parameter converter that turns request parameter strings into OAuth2 session ids and
 * back, using the id's own factory and string form.
 */
package com.taldezo.iam.oauth2.infrastructure.parameter;

import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import jakarta.ws.rs.ext.ParamConverter;

public class OAuth2SessionIdConverter implements ParamConverter<OAuth2SessionId> {

  @Override
  public OAuth2SessionId fromString(String value) {
    return OAuth2SessionId.oAuth2SessionId(value);
  }

  @Override
  public String toString(OAuth2SessionId value) {
    return value.asString();
  }
}
