/*
 * Holds a single application ID string in a mutable bean whose accessors, constructors,
 * value-based equality and toString come from Lombok, for an authentication response.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response.ui.authentication;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ApplicationIdData {

  @Schema(description = "The application ID.")
  private String applicationId;
}
