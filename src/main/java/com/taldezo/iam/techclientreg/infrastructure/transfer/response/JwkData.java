/*
 * Carries arbitrary key members in one map that Jackson writes out as top-level JSON properties
 * and, on reading, fills from properties that match no other member.
 */
package com.taldezo.iam.techclientreg.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Schema(ref = "#/components/schemas/JwkDataOverride")
public class JwkData {

    private Map<String, Object> keyData = new HashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getKeyData() {
        return keyData;
    }

    /**
     * Called once per such JSON property; a repeated name overwrites the earlier value.
     */
    @JsonAnySetter
    public void addKeyData(String key, Object value) {
        keyData.put(key, value);
    }

}
