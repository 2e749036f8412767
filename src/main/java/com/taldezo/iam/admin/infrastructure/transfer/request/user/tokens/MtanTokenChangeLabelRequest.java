/*
 * Request body holding the new label for an mTAN token; `@NotNull` rejects a missing label when
 * the body is validated.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class MtanTokenChangeLabelRequest {

    @NotNull
    private String newLabel;
}
