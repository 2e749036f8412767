/*
 * Orders an mTAN IAK letter for each newly inserted user that meets the listener's condition.
 * After configuration activation, initialize builds an mTAN handler from the configured IAK-order
 * handler, wraps it in repositories and an order service that writes audit output through
 * AuditLogger. insertUserEvent then uses that service once per event, so initialize must have run
 * first or the service field is still null. Nested classes adapt the audit logger and supply a
 * hash function and a key generator that throw if they are ever called.
 */
package com.taldezo.iam.common.application.configuration.token.mtan;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.service.token.mtan.MtanTokenOrderService;
import com.taldezo.iam.common.domain.model.token.mtan.CommonMtanTokenRepository;
import com.taldezo.iam.common.domain.model.token.mtan.MtanTokenRepository;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.mtan.CredentialDataMtanHandler;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandlerForIakOrder;
import com.taldezo.iam.core.misc.impl.authen.mtan.TokenDataMtanHandler;
import com.taldezo.iam.core.misc.impl.authen.mtan.TokenDataMtanHandlerForIakOrder;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterInsertUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.ConditionalUserChangeEventListener;
import com.taldezo.iam.core.misc.persistency.usereventbus.conditions.EventListenerCondition;
import com.taldezo.iam.core.misc.util.password.hash.RawPasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.eventbus.Subscribe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Subscribes to {@link AfterInsertUserEvent}s and creates a new mTAN IAK Letter, if the inserted user
 * fulfills the given conditions.
 */
@Plugin(displayName = "mTAN Letter User Event Listener", description = "Listens to 'after insert user events'. "
        + "When notified that a new user has been inserted into the persistency layer, an mTAN IAK letter is ordered for this user.")
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class MtanLetterUserEventListener extends ConditionalUserChangeEventListener {

    private static final ELogger LOG = ELoggerFactory.getLogger(MtanLetterUserEventListener.class);

    /**
     * Used as the acting admin user of the token repository and in the user-trail entry.
     */
    private static final String LISTENER_ADMIN_USER = "MtanLetterInsertListener";

    /**
     * Mandatory. createMtanHandler accepts only the two handler types it checks.
     */
    @PluginProperty(
            displayName = "mTAN Handler for IAK Order",
            description = "A mTAN handler used to order mTAN IAK letters.",
            optional = false)
    private MtanHandlerForIakOrder mtanHandlerForIakOrder;

    /**
     * Assigned only in initialize. It is null before activation.
     */
    private MtanTokenOrderService mtanTokenOrderService;

    /**
     * Supplies the condition and handler directly. initialize still has to run before any event is
     * handled.
     */
    @Builder
    public MtanLetterUserEventListener(final EventListenerCondition condition,
            final MtanHandlerForIakOrder mtanHandlerForIakOrder) {
        super(condition);

        this.mtanHandlerForIakOrder = mtanHandlerForIakOrder;
    }

    @AfterConfigActivation
    void initialize() {
        // An unsupported handler type throws IllegalStateException here, so activation fails
        // before any event is handled.
        final MtanHandler mtanHandler = createMtanHandler();

        final CommonMtanTokenRepository commonRepository = new CommonMtanTokenRepository(mtanHandler);
        // The common repository and the created repository use the same handler instance.
        final MtanTokenRepository repository = MtanTokenRepository.create(LISTENER_ADMIN_USER, mtanHandler,
                commonRepository);
        // Audit messages from the order service go through AuditLoggerBridge to AuditLogger.
        mtanTokenOrderService = new MtanTokenOrderService(new AuditLoggerBridge(), repository);
    }

    @Subscribe
    public void insertUserEvent(final AfterInsertUserEvent event) {
        // Do nothing, if the given condition (if any) is not fulfilled by the inserted user
        if (!isConditionFulfilled(event)) {
            return;
        }

        LOG.debug("Received a 'after insert user event'. Creating a new mTAN IAK letter for user " + LogUtil.quote(
                event.getUser().getName()));
        // The user name serves as the user id. If orderIak throws, the user-trail entry below is
        // not written.
        mtanTokenOrderService.orderIak(UserId.userId(event.getUser().getName()));
        UserTrailLogger.log(event.getUser().getName(),
                "mTAN IAK letter ordered by " + LISTENER_ADMIN_USER);
    }

    private MtanHandler createMtanHandler() {
        // Only these two handler types are supported. Anything else, including null, fails with
        // IllegalStateException.
        if (mtanHandlerForIakOrder instanceof TokenDataMtanHandlerForIakOrder) {
            // Only an mTAN IAK is ordered, so the hash function and key generator are never needed
            return new TokenDataMtanHandler(
                    ((TokenDataMtanHandlerForIakOrder) mtanHandlerForIakOrder).getTokenDataProvider(),
                    new NotSupportedHashFunction(), new NotSupportedKeyGenerator(),
                    ((TokenDataMtanHandlerForIakOrder) mtanHandlerForIakOrder).getMaxNumberCount(), null);
        } else if (mtanHandlerForIakOrder instanceof CredentialDataMtanHandler) {
            // A credential-data handler already serves as an MtanHandler and is returned without
            // wrapping.
            return (CredentialDataMtanHandler) mtanHandlerForIakOrder;
        } else {
            throw new IllegalStateException("mTAN handler for IAK order is of wrong type.");
        }
    }

    /**
     * Adapts SigningLogger calls to the static AuditLogger.
     */
    private static class AuditLoggerBridge implements SigningLogger {

        @Override
        public void log(final String message) {
            AuditLogger.log(message);
        }

        @SuppressFBWarnings("FORMAT_STRING_MANIPULATION")
        @Override
        public void log(final String message, final Object... args) {
            // The arguments are formatted before logging: "ordered for %s" with "u1" logs "ordered
            // for u1".
            AuditLogger.log(String.format(message, args));
        }

    }

    /**
     * Both methods throw IllegalStateException. The handler built in createMtanHandler is used
     * only to order an IAK.
     */
    private static class NotSupportedHashFunction implements RawPasswordHash {

        public byte[] getPasswordHash(final String password) {
            throw new IllegalStateException("The TokenDataMtanHandler used in the"
                    + " MtanLetterUserEventListener does not support password hashes");
        }

        public boolean checkPasswordHash(final String password, final byte[] passwordHash) {
            throw new IllegalStateException("The TokenDataMtanHandler used in the"
                    + " MtanLetterUserEventListener does not support password hash checks");
        }
    }

    /**
     * Key generation always throws IllegalStateException for the same reason.
     */
    private static class NotSupportedKeyGenerator implements SecretStringGenerator {

        @Override
        public String createString(final AuthUserBean user) {
            throw new IllegalStateException("The TokenDataMtanHandler used in the"
                    + " MtanLetterUserEventListener does not support key generation");
        }
    }

}
