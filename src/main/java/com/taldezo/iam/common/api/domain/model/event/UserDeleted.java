/*
 * User event with no data beyond the inherited user id.
 */
package com.taldezo.iam.common.api.domain.model.event;

public interface UserDeleted extends UserEvent {}
