/*
 * Holds the attributes of a resolved technical client: display name, label and subscription. The
 * id is not stored here; the resource adds it through an id supplier when it builds the document.
 * The Jackson type name gives the resource type.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonTypeName(ApiPolicyServiceTechClientData.API_POLICY_SERVICE_TECH_CLIENT_INFORMATION_TYPE)
public class ApiPolicyServiceTechClientData {
    public static final String JSON_API_ID_DESCRIPTION = "ID of the resolved technical client";
    static final String API_POLICY_SERVICE_TECH_CLIENT_INFORMATION_TYPE = "api-policy-service.tech-client";

    private String displayName;
    private String label;
    private ApiPolicyServiceSubscriptionData subscription;
}
