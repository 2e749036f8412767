/*
 * Carries one flag: whether a missing mTAN label makes the provider fail.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

public record MtanRegistrationLabelProviderSettings(boolean mandatory) {

}
