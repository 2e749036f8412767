/*
 * Turns a client registration JSON body into a container holding two views of the same document:
 * client metadata parsed by the Nimbus OAuth 2.0 SDK, and a Jackson-bound data object. deserialize
 * buffers the whole JSON value as text so that it can be parsed twice, first through
 * parseClientMetadata and then through a fresh ObjectMapper. A parse failure on either path is
 * rethrown as RequestParseException, with the underlying message appended.
 */
package com.taldezo.iam.techclientreg.infrastructure.jackson;

import com.taldezo.iam.common.infrastructure.exception.RequestParseException;
import com.taldezo.iam.techclientreg.infrastructure.transfer.request.OAuth2ClientRegistrationRequestContainer;
import com.taldezo.iam.techclientreg.infrastructure.transfer.request.OAuth2ClientRegistrationRequestData;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

/**
 * Deserializes {@link OAuth2ClientRegistrationRequestContainer}
 *
 */
public class OAuth2TechClientRegistrationRequestDeserializer extends StdDeserializer<OAuth2ClientRegistrationRequestContainer> {

	/**
	 * Declares the container as the type this deserializer produces for Jackson's standard base
	 * class.
	 */
	public OAuth2TechClientRegistrationRequestDeserializer() {
		super(OAuth2ClientRegistrationRequestContainer.class);
	}

	@SuppressFBWarnings("DCN_NULLPOINTER_EXCEPTION")
	@Override
	public OAuth2ClientRegistrationRequestContainer deserialize(JsonParser parser, DeserializationContext ctxt) {
		try {
			// Reading the value as a tree and printing it back gives one JSON string that both
			// parsers below can read, since the JsonParser stream can only be consumed once.
			String json = parser.readValueAsTree().toString();
			ClientMetadata metadata = parseClientMetadata(json);

			OAuth2ClientRegistrationRequestContainer registrationRequest = new OAuth2ClientRegistrationRequestContainer();
			registrationRequest.setMetadata(metadata);

			ObjectMapper mapper = new ObjectMapper();
			// The same JSON text is bound again into the registration data, which carries the
			// software statement that the metadata parse drops.
			registrationRequest.setRegistrationData(mapper.readValue(json, OAuth2ClientRegistrationRequestData.class));

			return registrationRequest;
		} catch (IOException | ParseException | com.nimbusds.oauth2.sdk.ParseException | NullPointerException e) {
			throw new RequestParseException("Invalid JSON in client registration request: " + e.getMessage(), e);
		}
	}

	private ClientMetadata parseClientMetadata(String json) throws ParseException, com.nimbusds.oauth2.sdk.ParseException {
		JSONParser jsonParser = new JSONParser(8128);
		JSONObject jsonObject = jsonParser.parse(json, JSONObject.class);
		// The software statement is removed before metadata parsing; it reaches the domain request
		// through registrationData, because the mapper copies registrationData.softwareStatement.
		jsonObject.remove("software_statement");
		return ClientMetadata.parse(jsonObject);
	}
}
