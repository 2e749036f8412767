/*
 * Request body for an enrollment call, built with the generated setters and turned into JSON by
 * Jackson. Any field left null is left out of the JSON because of the NON_NULL rule, so callers
 * set only the options they need.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FuturaeAuthApiEnrollmentRequest {

    @JsonProperty("user_id")
    private String userId;
    @JsonProperty("username")
    private String username;
    @JsonProperty("display_name")
    private String displayName;
    @JsonProperty("valid_secs")
    private Integer validSecs;
    @JsonProperty("short_code")
    private Boolean shortCode;
    @JsonProperty("success_callback_url")
    private String successCallbackUrl;
    @JsonProperty("phone_number")
    private String phoneNumber;
    @JsonProperty("enrollment_flow_binding_enabled")
    private Boolean enrollmentFlowBindingEnabled;
    /**
     * The JSON key account_recovery_flow_binding_enabled differs from the shorter Java field name,
     * so renaming the field does not change what is sent.
     */
    @JsonProperty("account_recovery_flow_binding_enabled")
    private Boolean recoveryFlowBindingEnabled;

}
