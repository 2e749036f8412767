/*
 * Lifecycle of an IAK letter: ordering it, cancelling the order, generating it and reading its
 * dates.
 */
package com.taldezo.iam.common.domain.model.mtan;

import java.util.Date;
import java.util.Optional;

public interface Iak {
	boolean isOrdered();

	Optional<Date> getGenerationDate();

	Optional<Date> getDeliveryDate();

	void generate();

	void order();

	void cancelOrder();
}
