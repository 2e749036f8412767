/*
 * Marker subtype of AuthenticationDeviceEvent for a changed device, with no extra members.
 */
package com.taldezo.iam.common.api.domain.model.event;

public interface AuthenticationDeviceChanged extends AuthenticationDeviceEvent {}
