/*
 * Contract for turning a string into a masked form.
 */
package com.taldezo.iam.common.domain.model.masking;

public interface StringMasking {
	String mask(String s);
}
