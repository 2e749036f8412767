/*
 * Builder-created, immutable parameters for a Cronto transaction approval: an optional title,
 * amount label, amount and currency, plus a details map.
 */
package com.taldezo.iam.transactionapproval.domain.model.cronto;

import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public final class CrontoTransactionApprovalParameters
{
	private final Optional<String> title;
	private final Map<String, String> details;
	private final Optional<String> amountLabel;
	private final Optional<String> amount;
	private final Optional<String> currency;
}
