/*
 * Runs a user's name through an ordered list of transformers, feeding each one the name produced
 * so far together with the user, and returns whatever name remains at the end. The loop ends when
 * the list is exhausted or when a transformer asks to stop.
 */
package com.taldezo.iam.common.application.service.user;

import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.core.domain.model.user.UserToPropagatedNameTransformer;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import lombok.RequiredArgsConstructor;

import java.util.List;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;

@RequiredArgsConstructor
public class UserToPropagatedNameTransformationManager {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserToPropagatedNameTransformationManager.class);

    /**
     * Transformers are applied in list order, so reordering this list can change the result.
     */
    private final List<UserToPropagatedNameTransformer> transformers;

    /**
     * Applies the transformers in order to the user's name until one of them stops the chain. The user's name is
     * returned unmodified if no transformer changes it.
     */
    public String transformUsername(User user) {
        String currentUsername = user.getName();
        for (UserToPropagatedNameTransformer transformer : transformers) {
            UsernameTransformationResult res = transformer.transformToPropagatedName(currentUsername, user);
            // An empty result leaves the current name unchanged, and the next transformer still
            // receives it.
            if (res.transformedUsername().isPresent()) {
                LOG.debug("Username transformed from " + quote(currentUsername) + " to "
                        + quote(res.transformedUsername().get()));
                currentUsername = res.transformedUsername().get();
            }
            // The stop flag is checked after any change is taken, so a transformer can both rename
            // and end the chain; for example "a" becomes "b" by the first transformer, the second
            // returns nothing and stops, and "b" is returned.
            if (res.isStopTransformation()) {
                LOG.debug("Username transformation chain explicitly terminated by the transformer.");
                break;
            }
        }
        return currentUsername;
    }
}
