/*
 * Response payload describing one API key of a technical client, with Bean Validation marking the
 * required fields and OpenAPI annotations documenting every field.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.techclient;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.time.Instant;

/**
 * An API key of a technical client.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonTypeName("api-key")
public class ApiKeyData {

	@NotNull
	@Schema(description = "The creation date of the API key.")
	private Instant creationDate;
	/**
	 * Optional free text with no constraint on length or content.
	 */
	@Schema(description = "Description of the API key.")
	private String description;

	@NotNull
	@Schema(description = "The actual API key secret.")
	private String secret;

	@Schema(description = "The validity start date.")
	private Instant validFrom;

	@Schema(description = "The validity end date.")
	private Instant validTo;

	@NotNull
	@Schema(description = "The lock information.")
	private boolean locked;

}
