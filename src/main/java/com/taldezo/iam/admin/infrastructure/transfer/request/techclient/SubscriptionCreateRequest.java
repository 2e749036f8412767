/*
 * Carries the JSON body for creating a subscription: Jackson fills displayName through the Lombok
 * setters, and the Schema annotation documents the same length limits in OpenAPI.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.techclient;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@JsonTypeName("subscription")
public final class SubscriptionCreateRequest {
	/**
	 * A null value fails validation, and a length of 0 or above 100 fails too, so an empty name is
	 * rejected.
	 */
	@NotNull
	@Size(min = 1, max = 100)
	@Schema(
			description = "Human-readable name of the subscription. The name does not have to be unique and must be between 1 and "
					+ 100 + " characters.",
			minLength = 1,
			maxLength = 100)
	private String displayName;
}
