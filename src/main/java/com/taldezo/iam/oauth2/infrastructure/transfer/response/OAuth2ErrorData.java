/*
 * Shapes an OAuth 2.0 error body, serializing the description under the snake_case key
 * error_description.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2ErrorData {

    private String error;

    @JsonProperty("error_description")
    private String errorDescription;

}
