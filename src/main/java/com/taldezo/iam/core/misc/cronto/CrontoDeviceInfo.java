package com.taldezo.iam.core.misc.cronto;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;

import java.util.Optional;

/**
 * CrontoDeviceInfo contains all relevant device information of a cronto device.
 */
public interface CrontoDeviceInfo extends Mapifiable {

  /**
   * Returns the cronto id, which is a unique id for this device.
   *
   * @return This devices cronto id
   */
  CrontoDeviceId getDeviceId();

  /**
   * Numeric value of the platform type. This number is that of the OTP response and does not
   * necessarily match the numbering of the enum {@link CrontoHandler.PlatformType}.
   *
   * @return This devices platform code
   */
  int getPlatformCode();

  /**
   * Returns the platform type of this device, if available.
   *
   * @return This devices platform type or empty optional if type is not implemented
   */
  Optional<CrontoHandler.PlatformType> getPlatformType();
}
