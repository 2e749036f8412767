/*
 * Renders a shipment letter to a file. It gathers the device owner's context data and the device
 * details into one parameter map. That map, the optional language attribute name and a generated
 * file name go to a ReportRendererAgent, which returns the path of the output file.
 */
package com.taldezo.iam.admin.infrastructure.service.token.airlock2fa;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAShipmentLetter;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAShipmentLetterPrintingService;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.file.FileName;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.core.misc.util.report.ReportRendererAgent;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Airlock2FAShipmentLetterPrintingServiceImpl implements Airlock2FAShipmentLetterPrintingService {

    /**
     * First part of every generated file name.
     */
    static final String FILE_NAME_PREFIX = "airlock-2fa-shipment";

    private final ManagedUserRepository userRepository;
    private final Optional<String> languageAttributeName;
    private final ReportRendererAgent rendererAgent;

    /**
     * Builds the renderer agent from the renderer, the output directory and the optional working
     * directory.
     */
    public Airlock2FAShipmentLetterPrintingServiceImpl(ManagedUserRepository userRepository, ReportRenderer renderer,Path outputDirectory, Optional<Path> workingDirectory, Optional<String> languageAttributeName) {
        this(userRepository, languageAttributeName, new ReportRendererAgent(renderer, outputDirectory, workingDirectory));
    }

    /**
     * Package-private so a prepared agent can be supplied directly.
     */
    Airlock2FAShipmentLetterPrintingServiceImpl(ManagedUserRepository userRepository, Optional<String> languageAttributeName, ReportRendererAgent rendererAgent) {
        this.userRepository = userRepository;
        this.languageAttributeName = languageAttributeName;
        this.rendererAgent = rendererAgent;
    }

    @Override
    public Path printToFile(UserId userId, Airlock2FAShipmentLetter shipmentLetter) {
        Map<String, Object> allParameters = parameters(shipmentLetter);
        // The file name is the prefix, a delimiter, the given user id value and the letter id, in
        // that order. For user "u1" and letter "L7", both elements follow the prefix, and FileName
        // decides the exact separators. The userId argument is used only for the name.
        return rendererAgent.render(allParameters, languageAttributeName, FileName.builder()
                .prefix(FILE_NAME_PREFIX + "")
                .delimiterAfterPrefix(true)
                .element(userId.getValue())
                .element(shipmentLetter.getId().asString())
                .build());
    }

    private Map<String, Object> parameters(Airlock2FAShipmentLetter shipmentLetter) {
        // The context data goes in first, so the device keys put below replace any context entry
        // of the same name.
        Map<String, Object> parameters = new HashMap<>(contextData(shipmentLetter.getDeviceOwner()));

        parameters.put("deviceSerialNumber", shipmentLetter.getDeviceSerialNumber());
        // A missing activation code is stored as a null value under its key rather than leaving
        // the key out.
        parameters.put("deviceActivationCode", shipmentLetter.getDeviceActivationCode().orElse(null));
        parameters.put("deviceManufacturer", shipmentLetter.getDeviceManufacturer());
        parameters.put("deviceModel", shipmentLetter.getDeviceModel());

        return parameters;
    }

    private Map<String, Object> contextData(UserId userId) {
        // Looks up the letter's device owner, not the userId given to printToFile, and exposes its
        // context data as a key-value map.
        return userRepository.getById(userId).getContextData().asKeyValueMap();
    }
}
