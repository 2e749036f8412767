/*
 * Enum with a single constant; toString returns subscription, while name() still returns TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.techclient;

public enum SubscriptionDataTypeEnum {
	TYPE("subscription");

	private final String type;

	SubscriptionDataTypeEnum(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
