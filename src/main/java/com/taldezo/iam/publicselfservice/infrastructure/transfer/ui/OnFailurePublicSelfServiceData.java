/*
 * UI data for a failed public self-service flow, carrying only an optional target URI. It has a
 * JSON type name but implements no interface.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer.ui;

import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(OnFailurePublicSelfServiceData.ON_FAILURE_TYPE)
public class OnFailurePublicSelfServiceData {

  /**
   * Referenced by the JsonTypeName annotation on this class.
   */
  public static final String ON_FAILURE_TYPE = "ui.public-self-service.on-failure";

  @Nullable private String targetUri;
}
