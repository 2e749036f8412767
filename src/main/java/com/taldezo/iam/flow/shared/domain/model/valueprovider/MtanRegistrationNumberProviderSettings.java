/*
 * Carries one flag: whether a missing mTAN number makes the provider fail.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

public record MtanRegistrationNumberProviderSettings(boolean mandatory) {

}
