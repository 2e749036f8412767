/*
 * Wire shape of a health check response: an overall UP or DOWN status plus an optional list of
 * named checks, each with its own status.
 */
package com.taldezo.iam.common.infrastructure.transfer.documentation.response;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class HealthCheckWireFormatData {

	enum StatusData {
		UP,
		DOWN
	}

	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	private static class HealthCheckData {
		@NotNull
		private String name;

		@NotNull
		private HealthCheckWireFormatData.StatusData status;
	}

	@NotNull
	private StatusData status;

	private List<HealthCheckData> checks;
}
