/*
 * Holds the parsed client metadata next to the raw registration request fields, and Jackson builds
 * it through the named custom deserializer instead of its default bean handling. Lombok supplies
 * the no-argument constructor, accessors, equals, hashCode and toString.
 */
package com.taldezo.iam.techclientreg.infrastructure.transfer.request;

import com.taldezo.iam.techclientreg.infrastructure.jackson.OAuth2TechClientRegistrationRequestDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/** Holds the client metadata together with the registration request data. */
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonDeserialize(using = OAuth2TechClientRegistrationRequestDeserializer.class)
@Data
@NoArgsConstructor
public final class OAuth2ClientRegistrationRequestContainer {

    /**
     * Jackson's default property handling skips this field, and the OpenAPI schema marks it as
     * internal, so it does not appear in the request JSON.
     */
    @Schema(extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
    @JsonIgnore
    ClientMetadata metadata;

    /**
     * Its properties sit at the top level of the container's JSON object rather than being nested
     * under a "registrationData" key.
     */
    @JsonUnwrapped
    OAuth2ClientRegistrationRequestData registrationData;

}
