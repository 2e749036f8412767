/*
 * Holds one DID entry read from JSON. Jackson fills each field from the key named in its
 * @JsonProperty, and Lombok supplies the getters, setters, equality and both constructors.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@JsonIgnoreProperties(ignoreUnknown = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@AllArgsConstructor
@NoArgsConstructor
public final class DidItem {

    @JsonProperty("createdDate")
    private String createdDate;

    @JsonProperty("lastModified")
    private String lastModified;
    @JsonProperty("name")
    private String name;
    @JsonProperty("id")
    private String id;
    @JsonProperty("did")
    private String did;
    @JsonProperty("type")
    private String type;
    @JsonProperty("method")
    private String method;
    /**
     * This is a primitive, so a response without this key leaves it false rather than null.
     */
    @JsonProperty("deactivated")
    private boolean deactivated;
}
