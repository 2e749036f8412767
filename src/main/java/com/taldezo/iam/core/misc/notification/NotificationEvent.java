package com.taldezo.iam.core.misc.notification;

/**
 * Singular interface for all event objects in the Notification Framework.
 * Inheritor interfaces will have get accessors for all (JavaBean-style) attributes of specific event types.
 *
 *
 */
public interface NotificationEvent {}
