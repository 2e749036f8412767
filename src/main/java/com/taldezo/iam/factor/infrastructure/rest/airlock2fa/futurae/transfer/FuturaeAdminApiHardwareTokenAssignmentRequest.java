/*
 * JSON body naming the hardware token to assign, sent as hwtoken_id; a null id is omitted.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Value
public class FuturaeAdminApiHardwareTokenAssignmentRequest {
  @JsonProperty("hwtoken_id")
  String hwtokenId;
}
