/*
 * Plain user event with no data beyond the user id from UserEvent.
 */
package com.taldezo.iam.common.api.domain.model.event;

public interface CrontoLetterOrdered extends UserEvent {}
