/*
 * Models a Cronto device token on a token bean, storing each property as a string in a numbered
 * generic data element: device ID in 4, platform code in 5, custom name in 7, usage baseline in 9,
 * crypto application index in 10, push notification ID in 11 and push permission in 12. Instances
 * come only from the factory method, which stamps the DEVICE subtype and a serial ID. Push status
 * combines the permission flag with the presence of an ID, and static filters find device tokens
 * by user or by device ID.
 */
package com.taldezo.iam.core.misc.impl.token.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoDeviceId;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoPlatformType;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoPushNotificationStatus;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.OptionalInt;

import org.apache.commons.lang3.StringUtils;

/**
 * A VASCO Cronto device.
 */
public class VascoCrontoDeviceToken extends VascoCrontoToken implements CrontoDeviceToken {

    private VascoCrontoDeviceToken(final TokenBean delegate) {
        super(delegate);
    }

    /**
     * The constructor is private, so every instance passes through initialize, which records
     * DEVICE in element 1 and rejects a bean already marked with another subtype.
     */
    public static VascoCrontoDeviceToken createVascoCrontoDeviceToken(final TokenBean delegate) {
        final VascoCrontoDeviceToken token = new VascoCrontoDeviceToken(delegate);
        token.initialize(CrontoToken.CrontoSubtype.DEVICE);
        return token;
    }

    @SuppressWarnings("PMD.UselessParentheses")
    public void setDeviceId(final CrontoDeviceId deviceId) {
        final String devStr = deviceId == null ? null : deviceId.getInternalId();
        setGenericDataElement4(devStr);
    }

    @Override
    public VascoCrontoDeviceId getDeviceId() {
        return new VascoCrontoDeviceId(getGenericDataElement4());
    }

    @Override
    public String getDeviceIdForDisplay() {
        return getDeviceId().getDisplayId();
    }

    @Override
    public Optional<CrontoHandler.PlatformType> getPlatformType() {
        // -1 is the code for an unset platform, so it yields an empty Optional instead of a
        // lookup.
        final int code = getPlatformCode();
        if(code == -1) {
            return Optional.empty();
        }
        return VascoCrontoPlatformType.getPlatformTypeFromCode(code);
    }

    @Override
    public boolean isHardwareDevice() {
        // True only when a platform type is known and equals STANDALONE; an unknown or unset code
        // gives false.
        return getPlatformType().filter(CrontoHandler.PlatformType.STANDALONE::equals).isPresent();
    }

    public void setPlatformCode(final int platformcode) {
        // -1 is stored as null, so that getPlatformCode maps it back to -1 through its blank
        // check.
        final String pfStr = platformcode == -1 ? null : String.valueOf(platformcode);
        setGenericDataElement5(pfStr);
    }

    public int getPlatformCode() {
        final String pfStr = getGenericDataElement5();
        if (StringUtils.isBlank(pfStr)) {
            return -1;
        }
        return Integer.parseInt(pfStr);
    }

    public void setCryptoApplIndex(final int index) {
        setGenericDataElement10(Integer.toString(index));
    }

    public int getCryptoApplIndex() {
        // Throws NumberFormatException when element 10 is unset or not a number, since no default
        // is applied here.
        return Integer.parseInt(getGenericDataElement10());
    }

    @Override
    public void setCustomName(final String name) {
       setGenericDataElement7(name);
    }

    @Override
    @Nullable
    public String getCustomName() {
        return getGenericDataElement7();
    }

    /**
     * <p>
     * Saves the pushNotificationId provided as parameter into the
     * generic data element 11.
     * </p>
     * @param pushNotificationId the Id to be saved to persistence
     */
    @Override
    public void setPushNotificationId(final String pushNotificationId) { setGenericDataElement11(pushNotificationId); }

    @Override
    public void updateUsagesWhenPushActivationSkipped() {
        // Records the current total usage count as the baseline in element 9;
        // getUsagesSincePushActivationSkipped counts from it.
        setTotalUsagesWhenAskedForPushActivation(getTotalUsages());
    }

    private void setTotalUsagesWhenAskedForPushActivation(final int numberOfTotalUsages) {
        setGenericDataElement9(String.valueOf(numberOfTotalUsages));
    }

    @Override
    public int getUsagesSincePushActivationSkipped() {
        final int baseline = getUsagesWhenPushActivationChanged().orElse(0); // fall back to 0 in case of any issue
        // For example, 12 total usages with a baseline of 9 gives 3; with no parseable baseline
        // the result is the full total, 12.
        return getTotalUsages() - baseline;
    }

    private OptionalInt getUsagesWhenPushActivationChanged() {
        try {
            // Integer.parseInt also throws NumberFormatException on null, so an unset element 9
            // lands in the empty case too.
            return OptionalInt.of(Integer.parseInt(getGenericDataElement9()));
        } catch(NumberFormatException e) {
            return OptionalInt.empty();
        }
    }

    /**
     * <p>
     * Reads the push notification flag stored in the generic data element 12
     * and returns the value as boolean. Does not check the ID!
     * </p>
     * 
     * @return The activation status, if push notification is allowed or not.
     */
    @Override
    public boolean isPushNotificationAllowed() {
        final String pushAllowedFlag = getGenericDataElement12();
        if(StringUtils.isBlank(pushAllowedFlag)) {
            return true; // default in case the value is not yet set
        }
        // Any non-blank value other than "true" (ignoring case) counts as not allowed.
        return Boolean.parseBoolean(pushAllowedFlag);
    }

    @Override
    public void allowPushNotification() {
        setPushNotificationAllowed(true);
    }

    @Override
    public CrontoPushNotificationStatus getPushNotificationStatus() {
        return CrontoPushNotificationStatus.determineStatus(isPushNotificationAllowed(), getPushNotificationId().isPresent());
    }

    @Override
    public boolean canReceivePushNotification() {
        // Push can be sent only in the ENABLED status that determineStatus derives from the
        // permission flag and the ID's presence.
        return CrontoPushNotificationStatus.ENABLED == getPushNotificationStatus();
    }

    @Override
    public void disallowPushNotification() {
        setPushNotificationAllowed(false);
    }

    private void setPushNotificationAllowed(final boolean isAllowed) {
        setGenericDataElement12(Boolean.toString(isAllowed));
    }

    @Override
    public Optional<String> getPushNotificationId() {
        final String genericDataElement = getGenericDataElement11();
        // Treats both null and the empty string as no ID, so the status computation sees them
        // alike.
        if(StringUtils.isEmpty(genericDataElement)) {
            return Optional.empty();
        }
        return Optional.of(genericDataElement);
    }

    public static TokenDataProvider.TokenFilter getDeviceIdFilter(final UserId userId, final CrontoDeviceId deviceId) {

        // Restricts to DEVICE tokens of one user; a null device ID leaves the filter covering all
        // of that user's devices.
        TokenDataProvider.TokenFilter filter = getSubtypeFilter(CrontoToken.CrontoSubtype.DEVICE)
                .filterSingleUser(userId.getValue());

        if (deviceId != null) {
            filter = filter.filterGenericDataElement4(deviceId.getInternalId());
        }

        return filter;
    }

    public static TokenDataProvider.TokenFilter getDeviceIdFilter(final CrontoDeviceId deviceId) {
        // Unlike the overload above, this one spans all users and needs a non-null device ID.
        return getSubtypeFilter(CrontoToken.CrontoSubtype.DEVICE)
                .filterGenericDataElement4(deviceId.getInternalId());
    }

    @Override
    public String toString() {
        String name;
        name = getCustomName();
        // A blank custom name falls back to the display form of the device ID.
        if (StringUtils.isBlank(name)) {
            name = getDeviceIdForDisplay();
        }
        return "Cronto device \"" + name + "\"" + super.toString();
    }
}
