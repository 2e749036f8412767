/*
 * Provides a keystore provider for SP setups that create no signatures, so no keystore has to be
 * set up. Each file getter returns a new File built from an empty path, and the keystore type is
 * an empty string. The KeyProvider actually used is named by getImplementationClass.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.saml2.infrastructure.plugin.SamlNoCertKeyProviderImpl;
import com.sun.identity.saml.xmlsig.KeyProvider;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;

/**
 * Without fields, the builder and the no-args constructor produce objects that behave the same.
 */
@Plugin(
        displayName = "SAML No Cert Key Provider",
        description = "Keystore provider implementation which can only be used on the SP side if the SP does not create any signatures " +
                "at all (no SP-initiated SSO can thus be used).<br/>" +
                "This means that no keystore needs to be created in such a minimal setup."
)
@PluginLicenseRestriction(moduleAffiliation = {"SamlIdp", "SamlSp"})
@Builder
@NoArgsConstructor
public class SamlNoCertKeyProvider implements SamlFederationConfig.ISamlKeystoreProvider {

    // A new File object is created on each call, so callers cannot rely on getting the same
    // instance twice.
    @Override
    public File getKeystore() {
        return new File("");
    }

    @Override
    public String getKeystoreType() {
        return "";
    }

    @Override
    public File getKeystorePasswordFile() {
        return new File("");
    }

    @Override
    public File getKeystorePrivateKeyPasswordFile() {
        return new File("");
    }

    // Returns a class rather than an instance, so the caller is the one that creates the
    // KeyProvider.
    @Override
    public Class<? extends KeyProvider> getImplementationClass() {
        return SamlNoCertKeyProviderImpl.class;
    }

}
