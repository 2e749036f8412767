/*
 * Checks and consumes IAKs for the current principal through an MtanHandler. isIakMissing returns
 * false whenever the settings do not require an IAK. Otherwise it requires the handler to support
 * IAK verification and asks whether the user has an IAK available. checkIak verifies without
 * consuming the IAK, then deletes it on success, together with the whole mTAN item when that item
 * has no phone number. Handler exceptions are rethrown as FailureException.
 */
package com.taldezo.iam.flow.shared.domain.service.mtan;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandlerException;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.mtan.Iak;
import com.taldezo.iam.flow.shared.domain.model.step.mtan.MtanVerificationSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

/**
 * Removes an IAK once it has been verified successfully.
 */
public final class MtanVerificationIakServiceImpl implements MtanVerificationIakService {

    private static final ELogger LOG = ELoggerFactory.getLogger(MtanVerificationIakServiceImpl.class);

    private final Provider<PrincipalInfo> user;
    private final MtanVerificationSettings settings;
    private final MtanHandler handler;

    @Inject
    public MtanVerificationIakServiceImpl(Provider<PrincipalInfo> user,
                                          MtanVerificationSettings settings,
                                          MtanHandler handler) {
        this.user = user;
        this.settings = settings;
        this.handler = handler;
    }

    @Override
    public boolean isIakMissing() {
        if (!settings.isIakRequired()) {
            return false;
        }
        //check IAK
        try {
            // A configuration that requires IAKs while the handler cannot verify them fails here
            // with a ServiceConfigurationException, before any availability query is made.
            ServiceConfigurationException.checkTrue(handler.isIAKVerificationSupported(), "IAK verification required, but not supported by mTAN Handler configuration.");
            return !handler.isIakAvailable(username());
        } catch (MtanHandlerException e) {
            throw new FailureException(e);
        }
    }

    @Override
    public boolean checkIak(Iak iak) {
        try {
            // The check leaves the IAK in place, so a failed attempt changes nothing; deletion
            // happens explicitly only after success.
            Optional<MtanItem> iakItem = handler.checkIakNonDestructive(username(), iak.getValue());
            if (iakItem.isEmpty()) {
                LOG.info("IAK verification for user " + LogUtil.quote(username()) + " failed.");
                return false;
            }

            LOG.info("IAK verification for user " + LogUtil.quote(username()) + " successful. Deleting IAK.");
            handler.deleteIak(username(), iakItem.get());
            //an item without a phone number is deleted as well
            if (iakItem.get().getMobilePhoneNumber() == null) {
                handler.deleteMtanItem(iakItem.get(), username(), username(), List.of());
            }
            return true;
        } catch (MtanHandlerException e) {
            throw new FailureException(e);
        }
    }

    private String username() {
        // Throws when the principal has no known identity, so both public methods need an
        // identified user. The provider is queried on every call.
        return user.get().getKnownIdentity().orElseThrow().id().getValue();
    }
}
