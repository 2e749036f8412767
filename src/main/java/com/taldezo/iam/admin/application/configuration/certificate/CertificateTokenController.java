/*
 * Declares a plugin-configured token controller for X.509 certificates that can be built through
 * Lombok's builder or either generated constructor. It holds two configurable settings, a token
 * data provider and a flag on whether certificates may be the active authentication method. Both
 * identity methods return the same CERTIFICATE constant.
 */
package com.taldezo.iam.admin.application.configuration.certificate;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Certificate token controller.<br>
 */
@Plugin(description = "Token controller to manage X.509 certificates based on the token model. "
        + "Currently supported operations are adding and removing certificates.")
@PluginLicenseRestriction(moduleAffiliation = "ClientCertificate")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CertificateTokenController implements TokenController {

    /**
     * This one constant feeds both getConfiguredId and getTokenControllerId, so changing it
     * changes the authentication method id and the controller id together.
     */
    @TokenController.TokenControllerId
    public static final String ID = "CERTIFICATE";

    /**
     * Marked non-optional and linked to the global plugin reference globalTokenDataProvider. Only
     * a getter is generated, so the value is set through the builder or the all-args constructor.
     */
    @PluginProperty(description = "Token data provider for creating, loading, updating and deleting certificates.",
            optional = false, globalPluginReference = "globalTokenDataProvider")
    @Getter
    private TokenDataProvider tokenDataProvider;

    /**
     * The default of true is declared only in the annotation; an instance built directly without
     * setting this field holds the Java default, false.
     */
    @BooleanProperty(description = "Whether or not certificates can be chosen as active authentication method.",
            optional = true, defaultValue = "true")
    @Getter
    private boolean allowedAsActive;

    /** {@inheritDoc} */
    @Override
    public AuthenticationMethods.AuthenticationMethodId getConfiguredId() {
        return AuthenticationMethods.AuthenticationMethodId.authMethodId(ID);
    }

    /** {@inheritDoc} */
    @Override
    public String getTokenControllerId() {
        return ID;
    }
}
