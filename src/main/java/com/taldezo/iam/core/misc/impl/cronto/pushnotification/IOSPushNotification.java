package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;

import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

/**
 * Common push fields plus an optional iOS badge count.
 */
@Value
@EqualsAndHashCode(callSuper = true)
public class IOSPushNotification extends CommonPushNotification {

	@NonNull
	Optional<Integer> badge;

	@Builder
	public IOSPushNotification(String title, String subject, String content, CrontoHandler.CrontoChallengeType pushChallengeType, Integer badge) {
		super(title, subject, content, pushChallengeType);
		// A null badge becomes an empty Optional, so the field meets its @NonNull rule.
		this.badge = Optional.ofNullable(badge);
	}

	// Extends the parent builder so that the static builder() of this class may hide the parent's one
	public static class IOSPushNotificationBuilder extends CommonPushNotification.CommonPushNotificationBuilder {
	}
}
