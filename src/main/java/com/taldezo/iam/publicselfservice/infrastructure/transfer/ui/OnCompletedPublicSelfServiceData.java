/*
 * UI settings for the end of a public self-service flow: whether to show a confirmation page,
 * where to go next, and an optional tenant ID. It implements UiSettingsData and carries a JSON
 * type name, so Jackson can tell it apart from other UiSettingsData types.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer.ui;

import com.taldezo.iam.flow.ui.infrastructure.transfer.response.UiSettingsData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(OnCompletedPublicSelfServiceData.ON_COMPLETED_PASSWORD_RESET_TYPE)
public class OnCompletedPublicSelfServiceData implements UiSettingsData {

  /**
   * Used by the JsonTypeName annotation, so changing this string changes the type name clients
   * see.
   */
  public static final String ON_COMPLETED_PASSWORD_RESET_TYPE =
      "ui.public-self-service.on-completed";

  @Schema(description = "Whether the confirmation page should be shown.")
  private boolean showConfirmationPage;

  @Nullable
  @Schema(description = "Target URI after completed public self-service flow.")
  private String targetUri;

  /**
   * Omitted from serialized JSON when null.
   */
  @Nullable
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Schema(description = "Tenant ID for the UI.")
  private String uiTenantId;
}
