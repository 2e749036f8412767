/*
 * Holds the single JSON:API type name for technical client resources; toString returns that name
 * rather than the constant's name.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.generated.transfer.response;

public enum ApiPolicyServiceTechClientDataTypeEnum {
    TYPE("api-policy-service.tech-client");

    private final String type;

    ApiPolicyServiceTechClientDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
