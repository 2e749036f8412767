/*
 * Registers an Orika class map from an extended OAuth2 session to custom attributes response data.
 * The constructor registers the map on the factory it is given. The nested custom mapper fills the
 * target from the session's custom attributes.
 */
package com.taldezo.iam.oauth2.infrastructure.mapper;

import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.infrastructure.transfer.response.OAuth2CustomAttributesData;

import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;

public final class OAuth2ExtendedSessionToCustomAttributesDataMapper {

  public OAuth2ExtendedSessionToCustomAttributesDataMapper(MapperFactory factory) {
    this.configure(factory);
  }

  private void configure(MapperFactory factory) {
    factory.classMap(OAuth2ExtendedSession.class, OAuth2CustomAttributesData.class)
        .customize(new OAuth2ExtendedSessionToCustomAttributesDataCustomMapper())
        .register();
  }

  public static final class OAuth2ExtendedSessionToCustomAttributesDataCustomMapper
      extends CustomMapper<OAuth2ExtendedSession, OAuth2CustomAttributesData> {

    @Override
    public void mapAtoB(OAuth2ExtendedSession source, OAuth2CustomAttributesData target, MappingContext context) {
      // Each attribute is handed to addCustomAttribute by name and value, in the order the session
      // returns them. How repeated names are handled depends on addCustomAttribute.
      source.customAttributes()
        .forEach(attribute -> target.addCustomAttribute(attribute.getName(), attribute.getValue()));
    }
  }
}
