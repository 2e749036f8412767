/*
 * Carries a log-in response, mapping each JSON key to the field of the same name and dropping
 * unknown keys.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@Setter
@Data
@Builder
public class LogInData {

    @JsonProperty("token")
    String token;

    /**
     * Both expiry values are kept as the raw strings received; nothing here parses them into
     * numbers or durations.
     */
    @JsonProperty("expiresIn")
    String expiresIn;

    @JsonProperty("refreshExpiresIn")
    String refreshExpiresIn;

    @JsonProperty("organisation")
    String organisation;

    @JsonProperty("homepage")
    String homepage;

    @JsonProperty("language")
    String language;

    /**
     * Null when the response has no permissions key.
     */
    @JsonProperty("permissions")
    String[] permissions;
}
