/*
 * Looks up a user's mTAN tokens through a common repository built around the injected handler, and
 * returns at most one: the token with the most recent usage date. An empty token list gives an
 * empty result, and having several tokens is logged before one is chosen.
 */
package com.taldezo.iam.publicselfservice.infrastructure.service.mtan;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.publicselfservice.domain.service.repository.PublicSelfServiceMtanTokenRepository;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Implements {@link PublicSelfServiceMtanTokenRepository}.
 */
public class PublicSelfServiceMtanTokenRepositoryImpl implements PublicSelfServiceMtanTokenRepository {

    private static final ELogger LOG = ELoggerFactory.getLogger(PublicSelfServiceMtanTokenRepositoryImpl.class);

    private final CommonMtanTokenRepository commonMtanTokenRepository;

    @Inject
    public PublicSelfServiceMtanTokenRepositoryImpl(MtanHandler mtanHandler) {
        // The common repository is created here around the handler passed in, not injected itself.
        commonMtanTokenRepository = new CommonMtanTokenRepository(mtanHandler);
    }

    @Override
    public Optional<MtanItem> getMtanToken(UserId userId) {
        List<MtanItem> mTANTokens = commonMtanTokenRepository.getMtanTokens(userId);
        if (mTANTokens.isEmpty()) {
            return Optional.empty();
        } else {

            if (mTANTokens.size() > 1) {
                // Informational only; selection goes ahead whatever the count.
                LOG.info("User has " + mTANTokens.size() + " mTAN tokens, selecting last used token.");
            }

            // Tokens without usage data are compared as if last used at the epoch (new Date(0)),
            // so any token with a usage date beats one without; for example, a token used at 1000
            // ms is chosen over one with no usage.
            return mTANTokens.stream().max(Comparator.comparing(mTAN -> mTAN
                    .getTokenUsage()
                    .map(TokenUsage::getMostRecentUsageDate)
                    .orElse(new Date(0))));
        }
    }
}
