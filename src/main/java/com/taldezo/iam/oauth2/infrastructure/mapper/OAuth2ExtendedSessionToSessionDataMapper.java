/*
 * Registers an Orika class map from an extended OAuth2 session to session response data. The
 * constructor registers the map on the factory it is given. The nested custom mapper copies the
 * client id, the timestamps and the custom attributes onto the target.
 */
package com.taldezo.iam.oauth2.infrastructure.mapper;

import com.taldezo.iam.oauth2.domain.model.session.OAuth2CustomSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.infrastructure.transfer.response.OAuth2SessionData;

import java.util.Map;
import java.util.stream.Collectors;

import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;

public final class OAuth2ExtendedSessionToSessionDataMapper {

  public OAuth2ExtendedSessionToSessionDataMapper(MapperFactory factory) {
    this.configure(factory);
  }

  private void configure(MapperFactory factory) {
    factory.classMap(OAuth2ExtendedSession.class, OAuth2SessionData.class)
        .customize(new OAuth2ExtendedSessionToSessionDataCustomMapper())
        .register();
  }

  public static final class OAuth2ExtendedSessionToSessionDataCustomMapper
      extends CustomMapper<OAuth2ExtendedSession, OAuth2SessionData> {

    @Override
    public void mapAtoB(OAuth2ExtendedSession source, OAuth2SessionData target, MappingContext context) {
      // Only the raw id string of the client identifier is sent, not the identifier object.
      target.setClientId(source.clientId().id());
      target.setConsentTimestamp(source.authenticationTimestamp());
      target.setAuthenticationTimestamp(source.authenticationTimestamp());

      // Collectors.toMap throws IllegalStateException when two attributes share a name and
      // NullPointerException when a value is null. For example, attributes ("a","1") and ("a","2")
      // make the mapping fail instead of keeping one of them.
      Map<String, String> customAttributes = source.customAttributes().stream()
          .collect(Collectors.toMap(OAuth2CustomSessionAttribute::getName, OAuth2CustomSessionAttribute::getValue));
      target.setCustomAttributes(customAttributes);
    }
  }
}
