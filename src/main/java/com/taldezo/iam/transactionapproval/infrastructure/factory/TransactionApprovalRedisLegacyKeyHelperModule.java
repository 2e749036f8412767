package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;
import com.taldezo.iam.common.infrastructure.state.redis.RedisLegacyKeyHelper;
import com.google.inject.PrivateModule;

import jakarta.inject.Inject;

/**
 * Module for instantiating a {@link RedisLegacyKeyHelper} for Transaction Approval.
 * <p>
 * In Transaction Approval, legacy keys are never used, so this binding does not need to be configurable.
 * </p>
 */
public class TransactionApprovalRedisLegacyKeyHelperModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(RedisLegacyKeyHelper.class).to(TransactionApprovalRedisLegacyKeyHelper.class);
        expose(RedisLegacyKeyHelper.class);
    }

    private static class TransactionApprovalRedisLegacyKeyHelper implements RedisLegacyKeyHelper {

        @Inject
        public TransactionApprovalRedisLegacyKeyHelper() {
        }

        @Override
        public String toLegacyKey(StateRepositoryKey key) {
            // Throws for every key, so callers must check mustTransformToLegacyKey first, which
            // always answers false here.
            throw new FailureException("Legacy keys not supported in Transaction Approval.");
        }

        @Override
        public boolean mustTransformToLegacyKey(StateRepositoryKey key) {
            // Always false, so keys are never turned into legacy keys.
            return false;
        }

    }

}
