/*
 * Immutable snapshot of whether an activation letter is ordered, and when and by whom.
 */
package com.taldezo.iam.admin.api.domain.model.token.generic;

import java.util.Date;
import java.util.Optional;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ActivationLetterOrderStatus {

	boolean ordered;
	Optional<Date> orderDate;
	Optional<String> orderedBy;

}
