/*
 * User event describing a login by browser, operating system, device, country code and city
 * strings.
 */
package com.taldezo.iam.common.api.domain.model.event;

public interface LoginFromNewDeviceEvent extends UserEvent {

  String browser();

  String operatingSystem();

  String device();

  String countryCode();

  String city();
}
