/*
 * Response payload recording why and when a technical client was locked.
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
 * The type id comes from the public constant, so other code can refer to the same value; Lombok
 * skips that static constant when it generates accessors, equality and toString.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonTypeName(PlainTechClientLockData.PLAIN_TECH_CLIENT_LOCK_TYPE)
public class PlainTechClientLockData {

	/**
	 * The type of the object.
	 */
	public static final String PLAIN_TECH_CLIENT_LOCK_TYPE = "tech-client.lock";
	@NotNull
	@Schema(description = "A short explanation why the technical client is locked.")
	private String reason;
	@NotNull
	@Schema(description = "Date and time when the technical client was locked.")
	private Instant lockDate;

}
