/*
 * Marker subtype of AuthenticationDeviceEvent for a used device; it declares no members.
 */
package com.taldezo.iam.common.api.domain.model.event;

public interface AuthenticationDeviceUsed extends AuthenticationDeviceEvent {}
