/*
 * Wraps a persisted token bean as a Cronto DEVICE token and maps device data onto the bean's
 * generic string slots: element 4 holds the device id, 5 the platform code, 6 a nonce, 7 a custom
 * name, 10 a usage-count snapshot, 11 the push notification id and 12 the push-allowed flag.
 * Getters parse these strings back into typed values and treat blank or missing slots as absent or
 * as a default. Push state is derived from two slots together, the allowed flag and whether an id
 * is stored. Instances come from the factory, which sets the subtype before use.
 */
package com.taldezo.iam.core.misc.impl.token.cronto.crontoengine;

import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineDeviceId;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEnginePlatformType;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoPushNotificationStatus;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.OptionalInt;

import org.apache.commons.lang3.StringUtils;

public class CrontoEngineDeviceToken extends CrontoEngineToken implements CrontoDeviceToken {

    private CrontoEngineDeviceToken(TokenBean delegate) {
        super(delegate);
    }


    public static CrontoEngineDeviceToken createCrontoEngineDeviceToken(TokenBean delegate) {
        CrontoEngineDeviceToken wrap = new CrontoEngineDeviceToken(delegate);
        wrap.initialize(CrontoToken.CrontoSubtype.DEVICE);
        return wrap;
    }


    /**
     * A null device id clears element 4 rather than failing.
     */
    public void setDeviceId(CrontoDeviceId deviceId) {
        String devStr = deviceId == null ? null : deviceId.getInternalId();
        setGenericDataElement4(devStr);
    }


    @Override
    public CrontoEngineDeviceId getDeviceId() {
        String devStr = getGenericDataElement4();
        return CrontoEngineDeviceId.parseFromString(devStr);
    }


    @Override
    public String getDeviceIdForDisplay() {
        return getDeviceId().getDisplayId();
    }


    @Override
    public Optional<CrontoHandler.PlatformType> getPlatformType() {
        // A blank slot means no platform was recorded; otherwise the slot must hold a decimal
        // integer or parseInt throws NumberFormatException, and the code lookup may still give
        // empty.
        String pformStr = getGenericDataElement5();
        if (StringUtils.isBlank(pformStr)) {
            return Optional.empty();
        }
        return CrontoEnginePlatformType.getPlatformTypeFromCode(Integer.parseInt(pformStr));
    }


    @Override
    public boolean isHardwareDevice() {
        // True only when a platform is recorded and it equals STANDALONE; an absent or unknown
        // platform counts as not hardware.
        return getPlatformType().filter(CrontoHandler.PlatformType.STANDALONE::equals).isPresent();
    }


    public void setPlatformCode(int platformcode) {
        // -1 stores null, which makes getPlatformType return empty; any other value, e.g. 3, is
        // stored as the text "3".
        String pfStr = platformcode == -1 ? null : String.valueOf(platformcode);
        setGenericDataElement5(pfStr);
    }


    @Override
    public void setCustomName(String name) {
        setGenericDataElement7(name);
    }


    @Override
    @Nullable
    public String getCustomName() {
        return getGenericDataElement7();
    }


    public void setNonce(String nonce) {
        setGenericDataElement6(nonce);
    }


    public String getNonce() {
        return getGenericDataElement6();
    }


    /**
     * With a null device id the filter matches every Cronto device token; otherwise it also
     * matches element 4 against the internal id, the same form setDeviceId stores.
     */
    public static TokenDataProvider.TokenFilter getDeviceIdFilter(CrontoDeviceId deviceId) {
        TokenDataProvider.TokenFilter filter = getSubtypeFilter(CrontoToken.CrontoSubtype.DEVICE);
        if (deviceId == null) {
            return filter;
        }
        return filter.filterGenericDataElement4(deviceId.getInternalId());
    }


    @Override
    public String toString() {
        String name = getCustomName();
        // Falls back to the device's display id when no custom name is set; the base class then
        // appends the user and generation date in parentheses.
        if (StringUtils.isBlank(name)) {
            name = getDeviceId().getDisplayId();
        }
        return "Cronto device \"" + name + "\"" + super.toString();
    }


    @Override
    public void setPushNotificationId(String pushNotificationId) {
        setGenericDataElement11(pushNotificationId);
    }


    @Override
    public void updateUsagesWhenPushActivationSkipped() {
        // Snapshots the current total usage count into element 10, so
        // getUsagesSincePushActivationSkipped counts from this point.
        setTotalUsagesWhenAskedForPushActivation(getTotalUsages());
    }


    private void setTotalUsagesWhenAskedForPushActivation(int numberOfTotalUsages) {
        setGenericDataElement10(String.valueOf(numberOfTotalUsages));
    }


    @Override
    public int getUsagesSincePushActivationSkipped() {
        // Subtracts the snapshot from the current total, using 0 when no snapshot exists: 12 total
        // usages with a snapshot of 9 give 3, and with no snapshot they give 12.
        return getTotalUsages() - getUsagesWhenPushActivationChanged().orElse(0);
    }


    private OptionalInt getUsagesWhenPushActivationChanged() {
        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
        // so a missing or corrupt slot becomes empty.
        try {
            return OptionalInt.of(Integer.parseInt(getGenericDataElement10()));
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
    }


    @Override
    public boolean isPushNotificationAllowed() {
        String pushAllowedFlag = getGenericDataElement12();
        if (StringUtils.isBlank(pushAllowedFlag)) {
            return true; // default value is true
        }
        // Any stored text other than "true" (ignoring case) reads as false.
        return Boolean.parseBoolean(pushAllowedFlag);
    }


    @Override
    public void allowPushNotification() {
        setPushNotificationEnabled(true);
    }


    @Override
    public CrontoPushNotificationStatus getPushNotificationStatus() {
        // The allowed flag and the presence of a stored push id are combined by
        // CrontoPushNotificationStatus into one status.
        return CrontoPushNotificationStatus.determineStatus(isPushNotificationAllowed(), getPushNotificationId()
                .isPresent());
    }


    @Override
    public boolean canReceivePushNotification() {
        // Receiving requires exactly the ENABLED status that determineStatus returns.
        return getPushNotificationStatus() == CrontoPushNotificationStatus.ENABLED;
    }


    @Override
    public void disallowPushNotification() {
        setPushNotificationEnabled(false);
    }


    private void setPushNotificationEnabled(boolean isEnabled) {
        // Stores "true" or "false", which isPushNotificationAllowed reads back with
        // Boolean.parseBoolean.
        setGenericDataElement12(String.valueOf(isEnabled));
    }


    @Override
    public Optional<String> getPushNotificationId() {
        String genericDataElement = getGenericDataElement11();
        // Only null or empty counts as absent, so an id made only of whitespace is returned as
        // present, unlike the blank checks used elsewhere in this class.
        if (StringUtils.isEmpty(genericDataElement)) {
            return Optional.empty();
        }
        return Optional.of(genericDataElement);
    }


}
