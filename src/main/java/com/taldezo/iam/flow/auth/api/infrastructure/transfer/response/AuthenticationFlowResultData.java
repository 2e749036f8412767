package com.taldezo.iam.flow.auth.api.infrastructure.transfer.response;

import com.taldezo.iam.flow.api.infrastructure.transfer.response.FlowResultData;
import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * <ul>
 *   <li>{@link #nextAuthStep} is the transition result of the previous authentication step.</li>
 *   <li>{@link #additionalAttributes} is a map containing relevant contextual information of the current authentication step.</li>
 * </ul>
 */
@Data
@JsonTypeName(AuthenticationFlowResultData.AUTHENTICATION_SESSION_TYPE)
@Schema(ref = "#/components/schemas/AuthenticationFlowResultDataOverride")
public final class AuthenticationFlowResultData implements FlowResultData {

	public static final String JSON_API_ID_DESCRIPTION = "Authentication session identifier";
	/**
	 * Used as the Jackson type name; must match the value in AuthenticationFlowResultDataTypeEnum.
	 */
	static final String AUTHENTICATION_SESSION_TYPE = "authentication.session";

	/**
	 * May be null, so callers must check before use.
	 */
	@Nullable
	private String nextAuthStep;

	/**
	 * Starts as an empty map; it is only null if the Lombok setter is given null.
	 */
	private Map<String, Object> additionalAttributes = new HashMap<>();
}
