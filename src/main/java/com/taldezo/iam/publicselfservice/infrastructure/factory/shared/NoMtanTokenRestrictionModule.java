/*
 * Supplies the stored mTAN token, if there is one, for the principal whose identity is known, for
 * use by the no-mTAN-token restriction. The repository implementation and the config's MtanHandler
 * stay inside this private module; only the Optional<MtanItem> leaves it.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.publicselfservice.application.configuration.restrictions.NoMtanTokenRestrictionConfig;
import com.taldezo.iam.publicselfservice.domain.service.repository.PublicSelfServiceMtanTokenRepository;
import com.taldezo.iam.publicselfservice.infrastructure.service.mtan.PublicSelfServiceMtanTokenRepositoryImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(NoMtanTokenRestrictionConfig.class)
public class NoMtanTokenRestrictionModule extends PrivateModule {

    @Provides
    MtanHandler provideMtanHandler(NoMtanTokenRestrictionConfig config) {
        return config.getMtanHandler();
    }

    @Exposed
    @Provides
    Optional<MtanItem> provideOptionalMtanItem(PublicSelfServiceMtanTokenRepository repository, PrincipalInfo principalInfo) {
        // Returns empty in two cases: the principal has no known identity, or the repository holds
        // no token for that identity's id.
        return principalInfo.getKnownIdentity().flatMap(id -> repository.getMtanToken(id.id()));
    }

    @Override
    protected void configure() {
        // The repository is bound to its implementation but not exposed, so only this module's
        // provider uses it.
        bind(PublicSelfServiceMtanTokenRepository.class).to(PublicSelfServiceMtanTokenRepositoryImpl.class);
    }

}
