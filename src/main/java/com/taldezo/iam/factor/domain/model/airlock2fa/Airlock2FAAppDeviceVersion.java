/*
 * Wraps an app device version string in an immutable value built through a static factory.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Airlock2FAAppDeviceVersion
{
    String version;

    public static Airlock2FAAppDeviceVersion appDeviceVersion(final String version)
    {
        return new Airlock2FAAppDeviceVersion(version);
    }
    /**
     * Overrides Lombok's generated toString to yield the bare version string.
     */
    public String toString()
    {
        return version;
    }
}
