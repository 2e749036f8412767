package com.taldezo.iam.factor.infrastructure.service.airlock2fa;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.file.FileName;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.core.misc.util.report.ReportRendererAgent;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterPrintingService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;

import java.nio.file.Path;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Report renderer based {@link Airlock2FAActivationLetterPrintingService}.
 */
public class Airlock2FAActivationLetterPrintingServiceImpl implements Airlock2FAActivationLetterPrintingService {

    /**
     * Prefix of report file names.
     */
    static final String FILE_NAME_PREFIX = "airlock-2fa-activation";

    private final ContextDataMapProvider contextDataMapProvider;

    private final QrCodeImageReader qrCodeImageReader;

    private final Optional<String> languageAttributeName;

    private final ReportRendererAgent rendererAgent;

    /**
     * Creates {@link Airlock2FAActivationLetterPrintingServiceImpl}.
     *
     * @param contextDataMapProvider provides data which is put to the map of parameters.
     * @param qrCodeImageReader the {@link QrCodeImageReader} instance
     * @param renderer an implementation of renderer
     * @param outputDirectory the final output directory for generated reports
     * @param workingDirectory working directory for number of temporary files which are created locally during report generation
     * @param languageAttributeName name of the attribute which holds the user preferred language
     */
    public Airlock2FAActivationLetterPrintingServiceImpl(ContextDataMapProvider contextDataMapProvider,
            QrCodeImageReader qrCodeImageReader, ReportRenderer renderer,
            Path outputDirectory, Optional<Path> workingDirectory,
            Optional<String> languageAttributeName) {
        this(contextDataMapProvider, qrCodeImageReader, languageAttributeName, new ReportRendererAgent(renderer,
                outputDirectory, workingDirectory));
    }

    /**
     * Takes a ready ReportRendererAgent instead of building one from a renderer and directories;
     * the public constructor delegates here.
     */
    Airlock2FAActivationLetterPrintingServiceImpl(ContextDataMapProvider contextDataMapProvider,
            QrCodeImageReader qrCodeImageReader,
            Optional<String> languageAttributeName,
            ReportRendererAgent rendererAgent) {
        this.contextDataMapProvider = contextDataMapProvider;
        this.qrCodeImageReader = qrCodeImageReader;
        this.languageAttributeName = languageAttributeName;
        this.rendererAgent = rendererAgent;
    }

    @Override
    public Path printToFile(UserId userId, Airlock2FAActivationLetter activationLetter) {
        // The context map is built per user; the letter's own values are added on top of a copy of
        // it.
        Map<String, Object> contextDataMap = contextDataMapProvider.get(userId);
        Map<String, Object> parameters = parameters(activationLetter, contextDataMap);
        // The file name is the prefix, a delimiter, then the user ID and the letter ID, so letters
        // for the same user get different files.
        return rendererAgent.render(parameters, languageAttributeName, FileName.builder()
                .prefix(FILE_NAME_PREFIX)
                .delimiterAfterPrefix(true)
                .element(userId.getValue())
                .element(activationLetter.getId().asString())
                .build());
    }

    private Map<String, Object> parameters(Airlock2FAActivationLetter activationLetter, Map<String, Object> contextDataMap) {
        // The copy leaves the provider's map unchanged. The three keys put below replace any
        // context entries with the same names.
        Map<String, Object> parameters = new HashMap<>(contextDataMap);

        // The QR code image is read from the enrollment's activation URL on every print.
        Airlock2FAQrCodeImage activationQrCode =
                qrCodeImageReader.retrieveFrom(activationLetter.getEnrollment().getActivationQrCodeUrl().getUrl());

        parameters.put("activationQRCode", activationQrCode.asBufferedImage());
        // Date.from resolves to the static java.util.Date.from, so this value is a java.util.Date
        // holding the full expiry instant.
        parameters.put("expires", Date.from(activationLetter.getEnrollment().getExpires()));
        // Throws NoSuchElementException when the enrollment has no short activation code, so
        // printing fails rather than rendering a letter without one.
        parameters.put("activationCodeShort", activationLetter.getEnrollment().getActivationCodeShort().orElseThrow().getValue());

        return parameters;
    }

    /**
     * The map provider to keep independent of model.
     */
    @FunctionalInterface
    public interface ContextDataMapProvider {

        /**
         * Has to provide the map with parameters for the report renderer.
         * @param userId the ID of the user for which the context map is requested
         * @return map of parameters
         */
        Map<String, Object> get(UserId userId);
    }

}
