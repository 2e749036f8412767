package com.taldezo.iam.core.domain.model.cronto;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

/**
 * Contains settings how to handle a Cronto authentication.
 * <p>
 * If pushToAllDevices is <code>true</code> then all user's cronto
 * devices are targeted by a cronto push request.
 * <p>
 * Otherwise find out if the user's cronto devices can be chosen for pushing
 * down the authentication request. If it useful (depending on settings)
 * then the user is asked to select one of his devices.
 */
@Getter
@Builder
public class CrontoCheckingSettings {

    /**
     * Handle for generating crontos
     */
    @NonNull
    private final CrontoHandler crontoHandler;

    /**
     * Lombok's builder leaves unset fields at Java defaults: 0 retries and false for each flag.
     * Nothing here checks the range of the retry count.
     */
    private final int maxResponseRetries;

    private final boolean authenticatePushDevicesOnly;

    private final boolean pushSelectionForSingleDevice;

    /**
     * As the class comment states, true sends the push to all of the user's devices and skips
     * device selection.
     */
    private final boolean pushToAllDevices;

    private final boolean showLoginIdOnPush;

    /**
     * Depending on the used Cronto hardware device, certain cronto challenges are not valid.
     */
    @NonNull
    private final CrontoHandler.CrontoChallengeType challengeType;

}
