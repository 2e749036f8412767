/*
 * Lists the accessors a generic Cronto message provider config must offer on top of
 * CrontoMessageProviderConfig.
 */
package com.taldezo.iam.flow.shared.application.configuration.message;

import com.taldezo.iam.common.api.application.configuration.cronto.CrontoMessageProviderConfig;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;

import java.util.List;

public interface GenericCrontoMessageProviderConfigSpec extends CrontoMessageProviderConfig {

  CrontoHandler getCrontoHandler();

  /**
   * Kept distinct from a plain getter name so that the implementing class can hide its own field
   * getter.
   */
  String getMessageResourceKey();

  boolean isOmitEmptyValueLines();

  List<ValueMapProviderConfig> getValueProviders();
}
