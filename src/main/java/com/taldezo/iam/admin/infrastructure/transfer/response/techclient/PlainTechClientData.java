/*
 * Response payload describing a technical client by name, optional description and label, creation
 * time, and an optional nested lock record; Lombok equality compares all five fields, including
 * the nested lock.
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
 * A technical client.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonTypeName("tech-client")
public class PlainTechClientData {

	/**
	 * Only the display name and the creation date are required; the description, label and lock
	 * may be null.
	 */
	@NotNull
	@Schema(description = "Human-readable name of the technical client.")
	private String displayName;
	@Schema(description = "Description of the technical client.")
	private String description;
	@Schema(description = "Label of the technical client.")
	private String label;

	@NotNull
	@Schema(description = "The creation date of the technical client.")
	private Instant creationDate;

	@Schema(description = "The lock information of the technical client. Absent if the technical client is not locked.")
	private PlainTechClientLockData lock;

}
