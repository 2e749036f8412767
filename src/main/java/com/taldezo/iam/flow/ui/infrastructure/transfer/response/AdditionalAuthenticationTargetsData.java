/*
 * Response wrapper around the list of a page's additional authentication targets. Lombok generates
 * the accessors, equality and both constructors.
 */
package com.taldezo.iam.flow.ui.infrastructure.transfer.response;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AdditionalAuthenticationTargetsData {

    @Schema(description = "The additional authentication buttons of the page.")
    private List<AdditionalAuthenticationTargetData> targets;
}
