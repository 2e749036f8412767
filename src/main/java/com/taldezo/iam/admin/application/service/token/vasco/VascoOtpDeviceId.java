/*
 * Value object identifying a VASCO OTP device by its serial id string; equality, hash code,
 * ordering and string form all rest on that single field.
 */
package com.taldezo.iam.admin.application.service.token.vasco;

import com.taldezo.iam.admin.domain.model.token.vasco.VascoOtpDevice;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.core.misc.impl.token.VascoToken;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
@EqualsAndHashCode
/* Identity of a VASCO OTP device is the serialId string of the corresponding (physical) device */
public final class VascoOtpDeviceId implements Identity<VascoOtpDevice>, Comparable<VascoOtpDeviceId> {

    @NonNull
    private final String id;

    public static VascoOtpDeviceId vascoOtpDeviceId(final String id) {
        return new VascoOtpDeviceId(id);
    }

    @Override
    public String toString() {
        // Returns the bare id, so log lines built by string concatenation show the serial itself.
        return asString();
    }

    @Override
    public String asString() {
        return this.id;
    }

    public static VascoOtpDeviceId vascoOtpDeviceId(final VascoToken token) {
        return new VascoOtpDeviceId(token.getSerialId());
    }

    @Override
    public int compareTo(final VascoOtpDeviceId other) {
        // Plain lexicographic String order, so "10" sorts before "9".
        return this.id.compareTo(other.id);
    }
}
