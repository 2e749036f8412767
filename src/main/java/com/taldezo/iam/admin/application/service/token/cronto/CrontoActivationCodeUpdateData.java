/*
 * Carries the values for one update to the cronto activation code named by codeId; callers build
 * it once with the Lombok builder and read it through generated getters.
 */
package com.taldezo.iam.admin.application.service.token.cronto;

import com.taldezo.iam.base.misc.data.OptionalArray;
import com.taldezo.iam.base.misc.data.OptionalValue;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@Builder
public class CrontoActivationCodeUpdateData {

    /**
     * Lombok's NonNull checks make build() throw NullPointerException whenever any field is left
     * null.
     */
    @NonNull
    private final String codeId;
    @NonNull
    private OptionalValue<Date> validFrom;
    @NonNull
    private OptionalValue<Date> validTo;
    @NonNull
    private OptionalValue<Integer> allowedNumberOfActivations;
    @NonNull
    private OptionalArray<String> allowedPlatforms;
    @NonNull
    private OptionalArray<String> printingOptions;

}
