/*
 * Builds three values from the injected Adminapp configuration and exposes each one outside this
 * private module: the instance description (name, tag, version, docs link and skin settings), the
 * custom login and after-logout URLs, and the allowed URL patterns for redirects. None of the
 * providers is scoped, so Guice runs the provider method again for each injection.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.auth;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.service.settings.AdminappCustomUrlSettings;
import com.taldezo.iam.admin.application.service.settings.RedirectSettings;
import com.taldezo.iam.admin.domain.model.system.IamInstance;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.taldezo.iam.system.version.CurrentVersion;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public class AdminappSystemModule extends PrivateModule {

    @Provides
    @Exposed
    IamInstance provide(Adminapp adminapp) {
        // The display version is read once and used for both the version field and the docs link,
        // so the two always agree; for example "8.0.3" gives a link ending in "iam/8.0".
        String version = CurrentVersion.getDisplayString();
        return IamInstance.builder()
                .name(IamSystemProperties.getInstanceName())
                .tag(adminapp.getInstanceTag())
                .version(version)
                .docsUrl(DocsUrlFactory.docsUrl(version))
                .skin(adminapp.getSkin())
                .skinFromParamAllowed(adminapp.isSkinFromParamAllowed())
                .build();
    }

    @Provides
    @Exposed
    AdminappCustomUrlSettings provideCustomUrlSettings(Adminapp adminapp) {
        return AdminappCustomUrlSettings.builder()
                .customLoginUrl(adminapp.getCustomLoginUrl())
                .afterLogoutUrl(adminapp.getAfterLogoutUrl())
                .build();
    }

    @Provides
    @Exposed
    RedirectSettings provideRedirectSettings(Adminapp adminapp) {
        return RedirectSettings.builder()
                .allowedAfterLogoutUrlPattern(adminapp.getAllowedAfterLogoutUrlPattern())
                .allowedLoginUrlPattern(adminapp.getAllowedLoginUrlPattern())
                .build();
    }

    @Override
    protected void configure() {
        // no guice configuration
    }
}
