/*
 * Imports Vasco license data for one authentication mode and reports token counts per mode. Each
 * import looks up that mode's settings and builds a fresh callback from them. It hands the license
 * to the mode's VascoHandler, turns a VascoException into a ViolationException, and on success
 * writes the admin's action and the imported count to the signing log. License info reads the
 * statistics of the mode's token store, limited to that mode.
 */
package com.taldezo.iam.admin.application.service.token.vasco;

import static com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException.checkNotNull;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.token.TokenStatistics;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.impl.token.VascoToken.AuthenticationMode;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.vasco.VascoException;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import lombok.Builder;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Handles internal logic for importing Vasco tokens. 
 */
@Builder
public class VascoLicenseService {

    /**
     * One settings entry per authentication mode; a mode missing from this map makes both import
     * and getLicenseInfo fail in checkNotNull.
     */
    private final Map<AuthenticationMode, VascoLicenseSettings> settings;
    private final CurrentAdministrator admin;
    private final SigningLogger signingLogger;

    
    @Inject
    public VascoLicenseService(
            Map<AuthenticationMode, VascoLicenseSettings> settings, 
            CurrentAdministrator admin,
            SigningLogger signingLogger) {
        super();
        this.settings = settings;
        this.admin = admin;
        this.signingLogger = signingLogger;
    }

    
    /**
     * Returns the IDs reported by the handler; the signing log entry is written only after the
     * import succeeds, because an exception from importLicense skips it.
     */
    public List<String> importLicenseFile(
            File licenseFile, 
            String licenseKey, 
            Optional<String> softwareVector, 
            AuthenticationMode expectedMode) {

        List<String> importedIds = importLicense(licenseFile, licenseKey, softwareVector, expectedMode);
        // Example: three IDs for MASTER_ACTIVATION log "imported Vasco license file with 3 tokens
        // of type MASTER_ACTIVATION".
        logAdminAction("imported Vasco license file with " + importedIds.size() + " tokens of type " + expectedMode);
        return importedIds;
    }

    
    public List<String> importLicenseWithoutFile(
            String licenseKey, 
            Optional<String> softwareVector, 
            AuthenticationMode expectedMode) {

        // Runs the same import with a null file, and the logged text makes no mention of a file.
        List<String> importedIds = importLicense(null, licenseKey, softwareVector, expectedMode);
        logAdminAction("imported " + importedIds.size() + " Vasco tokens of type " + expectedMode);
        return importedIds;
    }

    
    private List<String> importLicense(
            @Nullable File licenseFile, 
            String licenseKey, 
            Optional<String> softwareVector, 
            AuthenticationMode expectedMode) {

        // A mode without settings is reported through checkNotNull as a configuration failure
        // before any import work starts.
        VascoLicenseSettings typeSettings = checkNotNull(settings.get(expectedMode)); 
        try {
            // A new callback is built for each import, so no callback state carries over between
            // imports.
            VascoLicenseImportCallback callback = createCallback(expectedMode, typeSettings);
            return typeSettings.getVascoHandler().importTokensFromFile(licenseFile, licenseKey, softwareVector, callback);
        }
        catch (VascoException e) {
            // Handler failures reach callers as a ViolationException; a ViolationException thrown
            // by the callback's mode check is not caught here.
            throw new ViolationException(e);
        }
    }


    private VascoLicenseImportCallback createCallback(AuthenticationMode expectedMode, VascoLicenseSettings typeSettings) {
        // The callback writes through the same handler and token store that run the import. The
        // expected mode is always present here, so every token is checked against it.
        return VascoLicenseImportCallback.builder()
            .expectedAuthMode(Optional.of(expectedMode))
            .enableImportedTokens(typeSettings.isEnableImportedTokens())
            .tokenDataProvider(typeSettings.getTokenDataProvider())
            .vascoHandler(typeSettings.getVascoHandler())
            .build();
    }

    
    public VascoLicenseInfo getLicenseInfo(AuthenticationMode authMode) {
        VascoLicenseSettings typeSettings = checkNotNull(settings.get(authMode)); 
        TokenDataProvider tdp = typeSettings.getTokenDataProvider();
        TokenStatistics statistics = getStatistics(tdp, authMode);
        // The store's "unused" counts are exposed as the unassigned values.
        return VascoLicenseInfo.builder()
                .assignedActive(statistics.assignedActive())
                .assignedInactive(statistics.assignedInactive())
                .unassignedActive(statistics.unusedActive())
                .unassignedInactive(statistics.unusedInactive())
                .build();
    }


    private TokenStatistics getStatistics(TokenDataProvider tdp, AuthenticationMode authMode) {
        try {
            // The mode filter limits the counts to tokens of this authentication mode in the
            // mode's store.
            return tdp.getStatistics(VascoToken.getAuthenticationModeFilter(authMode));
        }
        catch (PersisterException e) {
            // Persistence errors reach callers as a StoreFailureException.
            throw new StoreFailureException(e);
        }
    }
    

    private void logAdminAction(String actionDesc) {
        // The entry is the quoted administrator name followed by the action text.
        signingLogger.log("Admin " + quote(admin.getName()) + " " + actionDesc);
    }
}
