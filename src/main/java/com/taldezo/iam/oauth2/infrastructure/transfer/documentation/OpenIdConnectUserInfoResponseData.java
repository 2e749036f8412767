/*
 * Describes the JSON body of an OpenID Connect userinfo response: a Lombok data class holding the
 * standard claims plus a nested address object, with extra claims merged into the same top-level
 * object when serialized. Jackson annotations fix the output order and some claim names, and
 * Swagger annotations feed the API documentation.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.documentation;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.util.Map;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field; the explicit
 * any-getter below takes the place of the generated getter for the additional claims.
 */
@Data
@JsonPropertyOrder({"sub", "name", "given_name", "family_name", "middle_name", "nickname", "preferred_username",
        "profile", "picture", "website", "email", "email_verified", "gender", "birthdate", "zoneinfo", "locale",
        "phone_number", "phone_number_verified", "updated_at", "address"})
@Schema(ref = "#/components/schemas/OpenIdConnectUserInfoResponseDataOverride")
public class OpenIdConnectUserInfoResponseData {

    // The subject identifier is the one required claim; Bean Validation rejects a null here only
    // where the object is actually validated.
    @NotNull
    private String sub;
    private String name;
    @JsonProperty("given_name")
    private String givenName;
    @JsonProperty("family_name")
    private String familyName;
    private String middleName;
    private String nickname;
    private String preferredUsername;
    private String profile;
    private String picture;
    private String website;
    @Schema(description = "End-User's preferred email address.")
    private String email;
    private Boolean emailVerified;
    private String gender;
    // Kept as a plain string, so nothing here checks the date format.
    @Schema(description = "End-User's birthday, represented as an ISO 8601:2004 YYYY-MM-DD format.")
    private String birthdate;
    private String zoneinfo;
    private String locale;
    @JsonProperty("phone_number")
    private String phoneNumber;
    private Boolean phoneNumberVerified;
    private OpenIdConnectUserInfoAddressData address;
    private Long updatedAt;
    private Map<String, Object> additionalClaims;

    // Jackson writes each map entry as its own top-level property next to the fixed claims, rather
    // than nesting them under an additionalClaims key.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalClaims() {
        return additionalClaims;
    }

    @Data
    public static class OpenIdConnectUserInfoAddressData {
        @Schema(description = "Full mailing address, formatted for display or use on a mailing label.")
        private String formatted;
        @JsonProperty("street_address")
        @Schema(description = "Full street address component, which MAY include house number, street name, Post Office Box, and multi-line extended street address information.")
        private String streetAddress;
        @Schema(description = "City or locality component.")
        private String locality;
        @Schema(description = "State, province, prefecture, or region component.")
        private String region;
        @JsonProperty("postal_code")
        @Schema(description = "Zip code or postal code component.")
        private String postalCode;
        @Schema(description = "Country name component.")
        private String country;
    }
}
