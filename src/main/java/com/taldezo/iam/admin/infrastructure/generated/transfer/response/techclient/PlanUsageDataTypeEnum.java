/*
 * Single-constant enum whose toString returns plan-usage rather than the constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient;

public enum PlanUsageDataTypeEnum {
	TYPE("plan-usage");

	private final String type;

	PlanUsageDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
