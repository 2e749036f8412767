/*
 * Immutable record holding the unit in which DateAndTimeWithOffsetValueProvider applies its offset
 * amount.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.common.application.configuration.valueprovider.DateAndTimeWithOffsetValueProviderConfig;

public record DateAndTimeWithOffsetValueProviderSettings(DateAndTimeWithOffsetValueProviderConfig.DateAndTimeUnit unit) {

}
