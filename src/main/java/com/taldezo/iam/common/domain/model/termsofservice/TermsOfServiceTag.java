/*
 * Immutable value holding a terms-of-service tag name, compared by value.
 */
package com.taldezo.iam.common.domain.model.termsofservice;

import lombok.Value;

@Value
public class TermsOfServiceTag {

    String name;
}
