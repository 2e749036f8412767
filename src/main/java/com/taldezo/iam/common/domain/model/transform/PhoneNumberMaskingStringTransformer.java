/*
 * Masks a phone number through PhoneUtils.maskPhoneNumber, taking the count of digits left visible
 * from the injected PhoneNumberMaskingStringTransformerConfig; null input returns null.
 */
package com.taldezo.iam.common.domain.model.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.transform.StringTransformer;
import com.taldezo.iam.common.application.configuration.transform.PhoneNumberMaskingStringTransformerConfig;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;

import jakarta.inject.Inject;

@LogicForConfig(PhoneNumberMaskingStringTransformerConfig.class)
public final class PhoneNumberMaskingStringTransformer implements StringTransformer {

    private final PhoneNumberMaskingStringTransformerConfig config;

    @Inject
    PhoneNumberMaskingStringTransformer(PhoneNumberMaskingStringTransformerConfig config) {
        this.config = config;
    }

    @Override
    public String apply(String value) {
        if (value == null) {
            return null;
        }
        // The visible-digit count is read from config on each call rather than stored at
        // construction.
        return PhoneUtils.maskPhoneNumber(value, config.getVisibleDigits());
    }
}
