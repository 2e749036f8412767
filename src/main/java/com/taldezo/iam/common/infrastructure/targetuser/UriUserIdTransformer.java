/*
 * Turns a user id taken from a request URI into a username by running the configured username
 * transformers. Failures because the user is not unique or not found are logged and rethrown as
 * UsernameTransformationException.
 */
package com.taldezo.iam.common.infrastructure.targetuser;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.exception.UsernameTransformationException;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

public class UriUserIdTransformer {

    private static final ELogger LOG = ELoggerFactory.getLogger(UriUserIdTransformer.class);

    private final Provider<RestConfigSpec> restConfigSpec;

    @Inject
    public UriUserIdTransformer(Provider<RestConfigSpec> restConfigSpec) {
        this.restConfigSpec = restConfigSpec;
    }

    public String transform(String uriUserId) throws UsernameTransformationException {
        // The transformer list is read from the configuration on every call and a new manager is
        // built from it, so changes to the configured transformers apply from the next call.
        List<UsernameTransformer> transformers = restConfigSpec.get().getUsernameTransformers();
        UsernameTransformationManager manager = new UsernameTransformationManager(transformers);
        try {
            return manager.transformProvidedUsername(uriUserId);
        } catch (NotUniqueException | NotFoundException e) {
            LOG.info(LogTypes.USER_INVALID_SAT, String.format("Could not transform username '%s'", uriUserId), e);
            throw new UsernameTransformationException(e);
        }
    }

}
