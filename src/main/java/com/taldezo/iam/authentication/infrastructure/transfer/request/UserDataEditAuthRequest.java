/*
 * Request body carrying arbitrary user data: Jackson collects every JSON property into one map
 * and, on output, writes the entries back as top-level properties.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.request;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

@Data
@Schema(ref = "#/components/schemas/UserDataEditAuthRequestOverride")
public final class UserDataEditAuthRequest {

    private Map<String, Object> data = new HashMap<>();
 
    @JsonAnyGetter
    public Map<String, Object> getData() {
        return data;
    }
 
    /**
     * For {"x":1} this stores x mapped to 1; a repeated name overwrites the earlier value.
     */
    @JsonAnySetter
    public void addData(String name, Object value) {
        data.put(name, value);
    }

    public UserDataEditAuthRequest() {}

}
