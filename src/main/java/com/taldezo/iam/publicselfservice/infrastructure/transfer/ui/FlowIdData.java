/*
 * Response payload exposing a flow ID, with both constructors so it can be built directly or
 * filled by deserialization.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer.ui;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FlowIdData {

  @Schema(description = "The flow ID.")
  private String flowId;
}
