/*
 * Binds a device-list reply to a count and a list of device entries, ignoring unknown JSON keys.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(doNotUseGetters = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeAdminUserDeviceResponse {

    @JsonProperty("count")
    private Integer count;

    @JsonProperty("devices")
    private List<FuturaeUserDevice> devices;

    /**
     * Returns an immutable empty list in place of null. Equality reads the raw field because
     * doNotUseGetters is set, so a null list and an empty list are not equal.
     */
    public List<FuturaeUserDevice> getDevices() {
        return devices == null ? List.of() : devices;
    }

}
