/*
 * Immutable value holding the title, subject, content and Cronto challenge type of a push
 * notification; Lombok adds getters, equality and toString over all four fields.
 */
package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A push notification as sent to every platform; {@link IOSPushNotification} adds the iOS badge.
 */
@Getter
@EqualsAndHashCode
@ToString
public class CommonPushNotification implements PushNotification {

	private final String title;

	private final String subject;

	private final String content;

	private final CrontoHandler.CrontoChallengeType type;

	/**
	 * The builder is generated from this constructor, so its property names are the parameter
	 * names, and any property left unset on the builder stays null.
	 */
	@Builder
	public CommonPushNotification(String title, String subject, String content, CrontoHandler.CrontoChallengeType type) {
		this.title = title;
		this.subject = subject;
		this.content = content;
		this.type = type;
	}
}
