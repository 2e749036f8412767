/*
 * Title, subject, content and challenge type for one outgoing push.
 */
package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;

public interface PushNotification {

	String getTitle();

	String getSubject();

	String getContent();

	CrontoHandler.CrontoChallengeType getType();
}
