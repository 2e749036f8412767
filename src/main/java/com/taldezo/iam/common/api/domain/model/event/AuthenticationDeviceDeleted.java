/*
 * Marker subtype of AuthenticationDeviceEvent for a deleted device, with no extra members.
 */
package com.taldezo.iam.common.api.domain.model.event;

public interface AuthenticationDeviceDeleted extends AuthenticationDeviceEvent {}
