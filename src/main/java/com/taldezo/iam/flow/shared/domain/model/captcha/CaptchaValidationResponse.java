/*
 * Mutable Jackson-bound body of a captcha verification reply. The no-argument constructor and
 * generated setters let Jackson fill it, and unknown fields are ignored rather than failing.
 */
package com.taldezo.iam.flow.shared.domain.model.captcha;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaptchaValidationResponse {
    boolean success;
    String hostname;
    String credit;
    /**
     * The JSON names challenge_ts and error-codes differ from the Java names, so they are mapped
     * explicitly.
     */
    @JsonProperty("challenge_ts")
    String challengeTimestamp;
    @JsonProperty("error-codes")
    List<String> errorCodes;
}
