/*
 * Holds a pending transaction's identifier, name and secure channel message; Lombok's null checks
 * make the constructor and builder reject null for each.
 */
package com.taldezo.iam.core.misc.impl.cronto;

import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@AllArgsConstructor
@Builder
@Data
public final class PendingCrontoTransaction {

	@NonNull
	private final String identifier;
	@NonNull
	private final String name;
	@NonNull
	private final SecureChannelMessage message;

}
