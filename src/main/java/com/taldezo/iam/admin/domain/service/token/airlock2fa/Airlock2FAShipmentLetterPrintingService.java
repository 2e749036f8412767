/*
 * Declares printing of a user's 2FA shipment letter to a file and returns the path of that file.
 */
package com.taldezo.iam.admin.domain.service.token.airlock2fa;

import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAShipmentLetter;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.nio.file.Path;

public interface Airlock2FAShipmentLetterPrintingService {

    /**
     * These are shared key names for the device manufacturer, model, serial number and activation
     * code values of a shipment letter.
     */
    String AIRLOCK_2FA_SHIPMENT_LETTER_DEVICE_MANUFACTURER_KEY = "deviceManufacturer";
    String AIRLOCK_2FA_SHIPMENT_LETTER_DEVICE_MODEL_KEY = "deviceModel";
    String AIRLOCK_2FA_SHIPMENT_LETTER_DEVICE_SERIAL_NUMBER_KEY = "deviceSerialNumber";
    String AIRLOCK_2FA_SHIPMENT_LETTER_DEVICE_ACTIVATION_CODE_KEY = "deviceActivationCode";

    Path printToFile(UserId userId, Airlock2FAShipmentLetter letter);
}
