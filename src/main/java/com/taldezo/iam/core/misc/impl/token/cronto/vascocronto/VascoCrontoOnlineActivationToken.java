package com.taldezo.iam.core.misc.impl.token.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.core.misc.cronto.CrontoAccountId;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoAccountId;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoDeviceId;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;

import java.util.Collection;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This is a temporary token used during VASCO Cronto online activation
 * registration.
 */
public class VascoCrontoOnlineActivationToken extends AbstractToken {

    /** Token type for online activation. */
    public static final String TEMPORARY_VASCO_ONLINE_ACTIVATION = "ONLINE_ACTIVATION";

    /**
     * The delegate's type is always overwritten with ONLINE_ACTIVATION, whatever it held before. A
     * serial id is generated only when the existing one is blank, so a stored serial is kept.
     */
    public VascoCrontoOnlineActivationToken(final TokenBean delegate) {
        super(delegate);
        // Always set the online activation type.
        delegate.setType(TEMPORARY_VASCO_ONLINE_ACTIVATION);

        // Generate a random serial ID if none is set
        if (StringUtils.isBlank(delegate.getSerialId())) {
            delegate.setSerialId(CrontoUtils.generateRandomHexString(16));
        }
    }

    /**
     * @param vascoBlob
     *            The 'OTP blob' (generic data element 6) containing the
     *            activation data.
     */
    public void setOtpBlob(final String vascoBlob) {
        setGenericDataElement6(vascoBlob);
    }

    public String getOtpBlob() {
        return getGenericDataElement6();
    }

    /**
     * Sets the device identifier.
     * 
     * @param deviceIdentifier
     *            The device identifier.
     */
    public void setDeviceIdentifier(final String deviceIdentifier) {
        // Element 2 is the key that getDeviceIdentifierFilter searches on.
        setGenericDataElement2(deviceIdentifier);
    }

    public String getDeviceIdentifier() {
        return getGenericDataElement2();
    }

    public CrontoAccountId getAccountId() {
        return new VascoCrontoAccountId(getGenericDataElement3());
    }

    public void setAccountId(final CrontoAccountId accountId) {
        // The account id must not be null, because getId is called on it.
        setGenericDataElement3(accountId.getId());
    }

    /**
     * Sets the random challenge string to be used before the creation of the
     * device.
     * @param challenge The random challenge string.
     */
    public void setChallenge(final String challenge) {
        setGenericDataElement11(challenge);
    }

    /**
     * Retrieves the challenge string to be used before the creation of the
     * device.
     * 
     * @return The random challenge string or {@code null} if not set.
     */
    public String getChallenge() {
        return getGenericDataElement11();
    }


    @SuppressWarnings("PMD.UselessParentheses")
    public void setDeviceId(final CrontoDeviceId deviceId) {
        // A null device id clears generic data element 4.
        final String devStr = deviceId == null ? null : deviceId.getInternalId();
        setGenericDataElement4(devStr);
	}

    public VascoCrontoDeviceId getDeviceId() {
        return new VascoCrontoDeviceId(getGenericDataElement4());
	}

    public String getDeviceIdForDisplay() {
        return getDeviceId().getDisplayId();
    }

    public void setPlatformCode(final int platformcode) {
        // -1 is the "unset" marker and is stored as null. getPlatformCode maps a blank value back
        // to -1.
        final String pfStr = platformcode == -1 ? null : String.valueOf(platformcode);
        setGenericDataElement5(pfStr);
    }

    public int getPlatformCode() {
        final String pfStr = getGenericDataElement5();
        if (StringUtils.isBlank(pfStr)) {
            return -1;
        }
        // A non-blank, non-numeric value throws NumberFormatException.
        return Integer.parseInt(pfStr);
    }

	public void setCryptoApplIndex(final int index) {
        setGenericDataElement10(Integer.toString(index));
	}

	public int getCryptoApplIndex() {
        // Throws NumberFormatException if the index was never set, because element 10 is then
        // null.
        return Integer.parseInt(getGenericDataElement10());
	}

    public static TokenDataProvider.TokenFilter getDeviceIdentifierFilter(final String deviceIdentifier) {
        // Matches only online activation tokens whose element 2 equals the given identifier.
        return new TokenDataProvider.TokenFilter().filterType(TEMPORARY_VASCO_ONLINE_ACTIVATION)
                .filterGenericDataElement2(deviceIdentifier);
    }

    @Override
    public String toString() {
        return "Cronto activation \"" + getDeviceIdForDisplay() + "\"" + super.toString();
    }

    public UserId getUserId() {
        final TokenAssignment ta = getTokenAssignment();
        return ta == null ? null : UserId.userId(ta.getUser());
    }

    /**
     * Returns the first assignment in iteration order, or null when there is none.
     */
    protected TokenAssignment getTokenAssignment() {
        final Collection<TokenAssignment> tas = getAssignments();
        if (!tas.isEmpty()) {
            return IterableUtils.get(tas, 0);
        }
        return null;
    }
}
