package com.taldezo.iam.oauth2.infrastructure.transfer.documentation;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Does not have a strict schema, so we need to override the schema in the openApi spec.
 */
@Data
@NoArgsConstructor
@Schema(ref = "#/components/schemas/OAuth2ResourceEndpointResponseDataOverride")
public class OAuth2ResourceEndpointResponseData {

    private Map<String, Object> data;

    /**
     * Entries are written as top-level members of the response, not under a "data" property. That
     * is why the schema is overridden.
     */
    @JsonAnyGetter
    public Map<String, Object> getData() {
        return data;
    }

}
