/*
 * Holds an external Cronto device identifier as an immutable value. It can only be built through
 * the static factory, which validates the string, and toString returns the raw id.
 */
package com.taldezo.iam.common.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
public class ExternalCrontoDeviceId
{
    String id;

    private ExternalCrontoDeviceId(String id)
    {
        this.id = id;
    }

    public static ExternalCrontoDeviceId externalDeviceId(String externalId)
    {
        ViolationException.checkFalse(StringUtils.isBlank(externalId), "External Cronto device ID must not be null or blank");
        // The bound is strict, so a 49-character id passes and a 50-character one does not.
        ViolationException.checkTrue(externalId.length() < 50, "External Cronto device ID is too long");

        return new ExternalCrontoDeviceId(externalId);

    }

    @Override
    public String toString()
    {
        return id;
    }
}
