/*
 * Marker subtype of AuthenticationDeviceEvent for an added device; it declares no members.
 */
package com.taldezo.iam.common.api.domain.model.event;

public interface AuthenticationDeviceAdded extends AuthenticationDeviceEvent {}
