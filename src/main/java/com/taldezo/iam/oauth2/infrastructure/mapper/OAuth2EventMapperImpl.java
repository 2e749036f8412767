/*
 * Concrete type for OAuth2EventMapper; the inherited default method supplies its behavior.
 */
package com.taldezo.iam.oauth2.infrastructure.mapper;

public class OAuth2EventMapperImpl implements OAuth2EventMapper {
}
