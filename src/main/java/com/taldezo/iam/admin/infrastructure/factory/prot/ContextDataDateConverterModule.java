/*
 * Exposes a per-request ContextDataDateConverter built from the user profile items that are
 * current when the converter is first needed in the request.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.infrastructure.mapper.prot.ContextDataDateConverter;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItems;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

public class ContextDataDateConverterModule extends PrivateModule {

    @RequestScoped
    @Provides
    @Exposed
    ContextDataDateConverter provide(Provider<UserProfileItems> profileItems) {
        // The Provider delays resolving the profile items until this request-scoped method runs;
        // they are then fixed for the converter's lifetime in that request.
        return new ContextDataDateConverter(profileItems.get());
    }

    @Override
    protected void configure() {}
}
