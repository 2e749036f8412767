/*
 * Registers Orika class maps for technical client registration: the inbound request container to
 * the domain request, the domain registration response to its transfer object, and a Nimbus JWK
 * set to its transfer form. The constructor does all registration on the given factory, so these
 * mappings exist only after an instance has been built. The response map leaves some fields to a
 * custom mapper, and the JWK set map converts through JSON text.
 */
package com.taldezo.iam.techclientreg.infrastructure.mapper;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.techclientreg.domain.model.registration.OAuth2ClientRegistrationRequestImpl;
import com.taldezo.iam.techclientreg.domain.model.step.OAuth2ClientRegistrationResponseData;
import com.taldezo.iam.techclientreg.infrastructure.transfer.request.OAuth2ClientRegistrationRequestContainer;
import com.taldezo.iam.techclientreg.infrastructure.transfer.response.JwkData;
import com.taldezo.iam.techclientreg.infrastructure.transfer.response.JwkSetData;
import com.taldezo.iam.techclientreg.infrastructure.transfer.response.OAuth2ClientRegistrationData;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.MappingException;

/**
 * Orika mappings for OAuth2 technical client registration.
 *
 */
public class OAuth2TechClientRegistrationMapper {

	public OAuth2TechClientRegistrationMapper(MapperFactory mapperFactory) {
		configure(mapperFactory);
	}

	private void configure(MapperFactory factory) {
		registerClientRegistration(factory);
		registerClientRegistrationData(factory);
		registerJwkSet(factory);
	}

	private static void registerClientRegistration(MapperFactory factory) {
		// Container metadata goes into the request's nested metadata property. The software
		// statement is written through setSoftwareStatement as a String, and the getter slot of
		// the inline property is empty, so only the setter is used on the domain side.
		factory.classMap(OAuth2ClientRegistrationRequestContainer.class, OAuth2ClientRegistrationRequestImpl.class)
			   .field("metadata", "metadata.metadata")
			   .field("registrationData.softwareStatement", "softwareStatement:{|setSoftwareStatement|type=java.lang.String}")
			   .register();
	}

	private static void registerClientRegistrationData(MapperFactory factory) {
		// byDefault copies every field not excluded by matching name. The three excluded fields,
		// together with the translations and the scope, are filled by the custom mapper below.
		factory.classMap(OAuth2ClientRegistrationResponseData.class, OAuth2ClientRegistrationData.class)
			   .exclude("clientIdIssuedAt").exclude("techClientId").exclude("clientSecret") // already mapped by OAuth2ClientRegistrationResponseMapper
			   .customize(new OAuth2ClientRegistrationResponseMapper())
			   .byDefault()
			   .register();
	}

	/**
	 * Maps scopes to a space delimited string of the enums names.
	 */
	private static String mapScopes(List<OAuth2Scope> scopes) {
		// Null and empty lists both give null, not an empty string, so an empty scope list leaves
		// the transfer scope null.
		if (scopes == null || scopes.isEmpty()) {
			return null;
		}
		return scopes.stream().map(OAuth2Scope::name).collect(Collectors.joining(" "));
	}

	private static void registerJwkSet(MapperFactory factory) {
		factory.classMap(JWKSet.class, JwkSetData.class)
			   .customize(new JWKSetJwkSetDataCustomMapper())
			   .register();
	}

	private static class OAuth2ClientRegistrationResponseMapper extends CustomMapper<OAuth2ClientRegistrationResponseData, OAuth2ClientRegistrationData> {

		@Override
		public void mapAtoB(OAuth2ClientRegistrationResponseData domain, OAuth2ClientRegistrationData dto, MappingContext context) {
			// The client id and the secret fields are set only when the domain object holds them.
			domain.getTechClientId().ifPresent(techClientId -> dto.setTechClientId(techClientId.asString()));
			domain.getClientSecret().ifPresent(clientSecret -> {
				dto.setClientSecret(clientSecret.getSecret());
				// A secret with no expiry maps to 0, and one that expires 100 seconds after the
				// epoch maps to 100.
				dto.setClientSecretExpiresAt(clientSecret.getExpiresAt().map(Instant::getEpochSecond).orElse(0L));
			});
			// Issue time is converted to whole epoch seconds, as with the secret expiry.
			domain.getClientIdIssuedAt().ifPresent(clientIdIssuedAt -> dto.setClientIdIssuedAt(clientIdIssuedAt.getEpochSecond()));
			// Each translation entry is passed to the matching add method of the transfer object.
			domain.getClientNameTranslations().forEach(dto::addClientNameTranslation);
			domain.getClientUriTranslations().forEach(dto::addclientUriTranslation);
			domain.getLogoUriTranslations().forEach(dto::addLogoUriTranslation);
			domain.getTosUriTranslations().forEach(dto::addtosUriTranslation);
			domain.getPolicyUriTranslations().forEach(dto::addPolicyUriTranslation);
			// Scope is set on every mapping, to null when the domain holds no scopes.
			dto.setScope(mapScopes(domain.getScopes()));
		}
	}

	private static final class JWKSetJwkSetDataCustomMapper extends CustomMapper<JWKSet, JwkSetData> {

		@Override
		public void mapAtoB(JWKSet jwkSet, JwkSetData jwkSetData, MappingContext context) {
			try {
				// The JWK set is serialized to JSON text and read back as a generic map, so each
				// key arrives as its plain JSON member map.
				String jsonString = jwkSet.toString();
				Map<String, Object> map = new ObjectMapper().readValue(jsonString, new TypeReference<Map<String, Object>>() {});
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> keys = (List<Map<String, Object>>) map.get("keys");
				// Each entry of the "keys" array becomes one JwkData, in the same order.
				List<JwkData> collect = keys.stream().map(JwkData::new).collect(Collectors.toList());
				jwkSetData.setKeys(collect);
			} catch (IOException e) {
				// JSON read errors come out as Orika MappingException so that they surface through
				// the mapping call.
				throw new MappingException("could not map JWKSet because of JSON parse error", e);
			}
		}
	}
}
