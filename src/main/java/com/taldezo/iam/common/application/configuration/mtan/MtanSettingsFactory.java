/*
 * Static helpers that copy values from BasicMtanSettings into the settings builders of
 * MtanSmsFactory and SmsService; the private constructor prevents instantiation.
 */
package com.taldezo.iam.common.application.configuration.mtan;

import com.taldezo.iam.common.domain.service.sms.DefaultSmsValidator;
import com.taldezo.iam.common.domain.service.sms.MtanSmsFactory;
import com.taldezo.iam.common.domain.service.sms.SmsService;

public final class MtanSettingsFactory {

  public static MtanSmsFactory.MtanSmsFactorySettings createMtanSmsFactorySettings(BasicMtanSettings settings) {
    return MtanSmsFactory.MtanSmsFactorySettings.builder()
        .originatorName(settings.getOriginator())
        .flashMessageEnabled(settings.isUseFlashMessages())
        .defaultCountryCode(settings.getDefaultCountryCode())
        .build();
  }

  /**
   * Both gateway reads come from the same field, so SmsService sends through the gateway that
   * DefaultSmsValidator checks against. The originator given here is the same string the SMS
   * factory settings receive.
   */
  public static SmsService.SmsServiceSettings createSmsServiceSettings(BasicMtanSettings settings) {
    return SmsService.SmsServiceSettings.builder()
        .smsGateway(settings.getSmsGateway())
        .smsValidator(new DefaultSmsValidator(settings.getSmsGateway()))
        .configuredOriginator(settings.getOriginator())
        .build();
  }

  private MtanSettingsFactory() {}
}
