/*
 * Response object holding one opaque context string that the server later uses to restore a
 * context; it is registered with Jackson under a fixed type name.
 */
package com.taldezo.iam.common.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(ExternalizationContextData.EXTERNALIZATION_CONTEXT_TYPE)
public class ExternalizationContextData {

	/**
	 * Jackson uses this string as the type name when polymorphic serialization identifies this
	 * class, so changing it changes the JSON that clients see.
	 */
	public static final String EXTERNALIZATION_CONTEXT_TYPE = "externalization.context";

	@NotNull
	@Schema(description = "A value containing information that is necessary for restoring a context on the server.")
	private String context;

}
