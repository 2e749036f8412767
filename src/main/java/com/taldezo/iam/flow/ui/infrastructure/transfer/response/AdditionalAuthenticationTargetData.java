/*
 * Response data for one additional authentication target: the application ID, and the UI URL that
 * starts authentication there. Lombok generates the accessors and both constructors.
 */
package com.taldezo.iam.flow.ui.infrastructure.transfer.response;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AdditionalAuthenticationTargetData {

    @Schema(description = "ID of the target application to authenticate at.")
    private String applicationId;

    @Schema(description = "UI URL that starts the authentication at the target application.")
    private String redirectTargetUrl;
}
