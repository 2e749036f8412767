/*
 * Mutable response payload holding the latest successful authentication time and the user ID;
 * Lombok @Data generates a no-argument constructor, getters, setters, equals, hashCode and
 * toString.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.Date;

@Data
@JsonTypeName(AuthenticationData.AUTHENTICATION_DATA_TYPE)
public class AuthenticationData {

    public static final String AUTHENTICATION_DATA_TYPE = "authentication.data";

    @Schema(description = "The timestamp of the latest successful authentication, only if there has already been one, otherwise null.")
    private Date latestSuccessfulAuthentication;

    @Schema(description = "The technical ID of this user.",
            extensions = @Extension(properties = { @ExtensionProperty(name = "x-internal", value = "true") }))
    private String userId;

}
