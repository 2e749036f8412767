/*
 * Runs several validators against one value and merges their outcomes into a single result, so a
 * caller sees every failure at once rather than only the first.
 */
package com.taldezo.iam.core.domain.model.validation;

import static com.taldezo.iam.base.api.domain.model.validation.ValidationResult.valid;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;

import java.util.LinkedList;
import java.util.List;

/**
 * Validator that combines a list of validators together
 *
 * @param <T> an object instance to validate
 */
public final class MultiValidator<T> implements Validator<T> {

	private final List<Validator<T>> validators;

	@SafeVarargs
	public static <A> Validator<A> withValidators(Validator<A>... validators) {
		// The varargs array is copied into a new list, while the list overload below keeps the
		// caller's list itself, so later changes to that list alter what is validated.
		List<Validator<A>> validatorList = new LinkedList<>();
		for (Validator<A> validator : validators) {
			validatorList.add(validator);
		}
		return new MultiValidator<>(validatorList);
	}

	public static <A> Validator<A> withValidators(List<Validator<A>> validators) {
		return new MultiValidator<>(validators);
	}

	private MultiValidator(List<Validator<T>> validators) {
		this.validators = validators;
	}

	/**
	 * Validate the input against every validator provided.
	 */
	@Override
	public ValidationResult validate(T toValidate) {
		ValidationResult result = valid();

		// Every validator runs in list order, even after one has failed; an empty list yields
		// valid.
		for (Validator<T> validator : validators) {
			result.mergeWith(validator.validate(toValidate));
		}
		return result;
	}
}
