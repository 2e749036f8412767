/*
 * Builds the transaction information shown in a Cronto image challenge, plus the title and subject
 * of its push notification. generateCrontoMessage resolves the optional amount label, amount and
 * currency. It then formats the message template under a size limit, lowering the limit one step
 * at a time until the Cronto handler can build a challenge from the result. Push texts are
 * formatted from their translation keys with no size limit.
 */
package com.taldezo.iam.transactionapproval.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.message.MessageFormattingException;
import com.taldezo.iam.base.misc.message.MessageTemplate;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoMessageProvider;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoPushInformation;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.transactionapproval.application.configuration.cronto.CrontoMessageProviderImplConfig;
import com.taldezo.iam.transactionapproval.domain.model.message.MessageDataProvider;
import com.taldezo.iam.transactionapproval.domain.model.message.MessageProviderStringResolver;
import com.taldezo.iam.transactionapproval.domain.model.message.MessageTranslationKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.Builder;
import lombok.Value;

/**
 * An implementation of {@link CrontoMessageProvider}. The implementation provides the message formatted by a
 * {@link MessageTemplate} together with the optional amount, currency and amount label.
 */
@LogicForConfig(CrontoMessageProviderImplConfig.class)
public class CrontoMessageProviderImpl implements CrontoMessageProvider {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoMessageProviderImpl.class);

    /**
     * Bounds on the limit passed to formatGrowableMessage. The search starts at 130 and stops at 1
     * whether or not a message passed the check.
     */
    private static final int MAX_MESSAGE_SIZE = 130;
    private static final int MIN_MESSAGE_SIZE = 1;

    /**
     * A Provider, so the principal is fetched on each generateCrontoMessage call rather than once
     * at construction.
     */
    private final Provider<PrincipalInfo> user;
    private final CrontoHandler crontoHandler;
    private final CrontoMessageProviderKeys keys;
    private final MessageProviderStringResolver stringResolver;
    private final MessageDataProvider valueProvider;
    private final MessageTranslationKey translationKeys;
    private final PushTranslationKeys pushTranslationKeys;

    @Inject
    public CrontoMessageProviderImpl(Provider<PrincipalInfo> user,
                                     CrontoHandler crontoHandler,
                                     CrontoMessageProviderKeys keys,
                                     MessageProviderStringResolver stringResolver,
                                     MessageDataProvider valueProvider,
                                     MessageTranslationKey translationKeys,
                                     PushTranslationKeys pushTranslationKeys) {
        this.user = user;
        this.crontoHandler = crontoHandler;
        this.keys = keys;
        this.stringResolver = stringResolver;
        this.valueProvider = valueProvider;
        this.translationKeys = translationKeys;
        this.pushTranslationKeys = pushTranslationKeys;
    }

    @Override
    public CrontoTransactionInformation generateCrontoMessage(Optional<String> pushLoginId) {
        // Throws NoSuchElementException when the principal has no known identity. The id is used
        // only to build test challenges.
        UserId userId = user.get().getKnownIdentity().orElseThrow().id();

        // Starting from MAX_MESSAGE_SIZE, the message is shrunk until a valid Cronto message can be constructed
        // or MIN_MESSAGE_SIZE is reached.
        String amountLabelValue = stringResolver.getStringResourceForKey(keys.getAmountLabelKey()).orElse(null);
        String amountValue = resolveParameterName(keys.getAmountParameterName());
        String currencyValue = resolveParameterName(keys.getCurrencyParameterName());
        // Resolved once and reused for every size tried in the loop below.
        MessageTemplate messageTemplate = stringResolver.getMessageTemplateInGrowableFormat(translationKeys.messageTranslationKey());

        int maxSize = MAX_MESSAGE_SIZE;
        CrontoTransactionInformation enc = createEncodedMessage(amountLabelValue, amountValue,
                currencyValue, messageTemplate, maxSize);

        long startTime = System.currentTimeMillis();
        // Example: if the messages at 130 and 129 fail the check and 128 passes, three test
        // challenges are built and the 128 message is returned. Once the limit reaches 1, the loop
        // ends and that message is returned even if it failed.
        while (!crontoMessageIsCreatable(userId, enc) && maxSize > MIN_MESSAGE_SIZE) {
            maxSize--;
            enc = createEncodedMessage(amountLabelValue, amountValue, currencyValue, messageTemplate, maxSize);
        }
        long endTime = System.currentTimeMillis();
        LOG.debug("Cronto message size=" + maxSize + ", calculation took " + (endTime - startTime) + " ms");

        return enc;
    }

    @Override
    public CrontoPushInformation generateCrontoPushInformation(Optional<String> pushLoginId) {
        return new CrontoPushInformation(
                translate(pushTranslationKeys.pushTitleTranslationKey),
                translate(pushTranslationKeys.pushSubjectTranslationKey));
    }

    /**
     * Returns null for a null parameter name or when no value exists. A present value that is not
     * a String fails the cast with ClassCastException.
     */
    private String resolveParameterName(@Nullable String parameterName) {
        return parameterName == null ? null :
                valueProvider.getValueForKey(parameterName)
                        .map(String.class::cast)
                        .orElse(null);
    }

    @SuppressFBWarnings("REC_CATCH_EXCEPTION") // Intended: any exception tells us the Cronto library can't handle the transaction info object
    private boolean crontoMessageIsCreatable(UserId userId, CrontoTransactionInformation message) {
        try {
            CrontoChallenge imageChallenge = crontoHandler.createImageChallenge(userId,
                    Optional.of(CrontoChallengeResult.CrontoMethod.SCAN_TAN),// Cronto challenge parameters are irrelevant
                    message,
                    new CrontoPushInformation("any", "any")).getChallenge(); // Push authentication parameters are irrelevant
            // A message counts as creatable only if both challenge creation and this encoding step
            // complete without an exception.
            imageChallenge.getCryptogramForScreen(); // Real Scan-Tan message creation
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Throws MessageFormattingException when the template yields nothing within maxSize. That
     * exception leaves generateCrontoMessage at once instead of trying smaller sizes.
     */
    private CrontoTransactionInformation createEncodedMessage(String amountLabelValue, String amountValue,
                                                              String currencyValue, MessageTemplate messageTemplate, int maxSize) {
        //@formatter:off
        return messageTemplate.formatGrowableMessage(maxSize)
                .map(details -> encodeValues(
                        amountLabelValue,
                        amountValue,
                        currencyValue,
                        details))
                .orElseThrow(() -> new MessageFormattingException("Not possible to create transaction approval message for Cronto." ));
        //@formatter:on
    }

    /**
     * Null amount, currency or label become empty Optionals, so details is the only field that is
     * always filled.
     */
    private CrontoTransactionInformation encodeValues(String amountLabelValue,
                                                      String amountValue,
                                                      String currencyValue,
                                                      String details) {
        //@formatter:off
        return CrontoTransactionInformation.builder()
                .details(details)
                .amount(Optional.ofNullable(amountValue))
                .currency(Optional.ofNullable(currencyValue))
                .amountLabel(Optional.ofNullable(amountLabelValue))
                .build();
        //@formatter:on
    }

    /**
     * Used only for the push title and subject. An empty formatting result raises a
     * FailureException naming the key.
     */
    private String translate(String resourceKey) {
        return stringResolver.getMessageTemplateInGrowableFormat(resourceKey)
                .formatGrowableMessage(Integer.MAX_VALUE) // no size restriction
                .orElseThrow(() -> new FailureException("Unable to format Message with resource key " + resourceKey));
    }

    /**
     * Lombok makes these fields private and final with getters. The enclosing class reads them
     * directly, which nested-class access permits.
     */
    @Value
    @Builder
    public static class PushTranslationKeys {
        String pushTitleTranslationKey;
        String pushSubjectTranslationKey;
    }

}
