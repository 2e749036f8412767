/*
 * Empty marker interface extending LoginappSubscribedEventConfig; the MTAN and OATH OTP event
 * configurations implement it.
 */
package com.taldezo.iam.common.application.configuration.event;

public interface LoginappUserSubscribedEventConfig extends LoginappSubscribedEventConfig {
}
