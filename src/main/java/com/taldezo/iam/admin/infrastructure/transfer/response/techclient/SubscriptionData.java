/*
 * Response payload carrying only a subscription's required display name, tagged with the Jackson
 * type name subscription; Lombok generates its accessors, equality and toString.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.techclient;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@JsonTypeName("subscription")
public final class SubscriptionData {

  @NotNull
  @Schema(description = "Human-readable name of the subscription.")
  private String displayName;

}
