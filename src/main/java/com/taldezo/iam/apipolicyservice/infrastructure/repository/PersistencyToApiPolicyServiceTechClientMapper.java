/*
 * Maps one joined database row to the builder parts of a client view: principal fields, an API key
 * rebuilt from the decrypted stored secret and its fingerprint, and an optional subscription
 * builder. It also maps plan usage values separately. CollectClients calls
 * mapToClientBuilderAndSubscription once per principal and mapToPlanUsage for each row with a plan
 * name. The subscription starts with an empty plan set so that those plans can be added later. A
 * TicketEncodingException during decryption becomes a FailureException.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.repository;

import static com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceSubscription.subscriptionId;
import static com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecret.apiKeySecret;
import static com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecretFingerprint.apiKeySecretFingerprintFromString;
import static com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecretValue.apiKeySecretValueFromString;
import static com.taldezo.iam.techclient.domain.model.identity.TechClientIdentityFactory.techClientId;

import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceApiKey;
import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServicePlanUsage;
import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceSubscription;
import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceSubscription.ApiPolicyServiceSubscriptionBuilder;
import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceTechClientView;
import com.taldezo.iam.apipolicyservice.domain.model.ApiPolicyServiceTechClientView.ApiPolicyServiceTechClientViewBuilder;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.db.DbTimestamps;
import com.taldezo.iam.core.domain.model.jwt.JweToken;
import com.taldezo.iam.core.domain.model.jwt.Plaintext;
import com.taldezo.iam.core.domain.service.jwt.JwtHmacAndAesGcmEncryption;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.ApiKeyTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.PlanUsageTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.SubscriptionTable;

import java.util.HashSet;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
final class PersistencyToApiPolicyServiceTechClientMapper {

    /**
     * Set through the Lombok-generated constructor; decrypts stored API key secrets and checks
     * their HMAC.
     */
    private final JwtHmacAndAesGcmEncryption macAndEncrypter;

    public ApiPolicyServiceTechClientViewBuilder mapToClientBuilderAndSubscription(org.jooq.Record record) {
        // Lock flags are stored as numbers: 0 means unlocked, and any other value, such as 1 or 2,
        // means locked.
        ApiPolicyServiceTechClientViewBuilder tcBuilder = ApiPolicyServiceTechClientView.builder()
                .id(techClientId(record.get(PrincipalTable.PRINCIPAL.ID)))
                .displayName(record.get(PrincipalTable.PRINCIPAL.DISPLAY_NAME))
                .label(record.get(PrincipalTable.PRINCIPAL.LABEL))
                .apiKey(toApiKey(record))
                .locked(record.get(PrincipalTable.PRINCIPAL.LOCKED) != 0);

        // A principal without a subscription, where the left join leaves the id null or empty,
        // gets no subscription builder at all.
        if (StringUtils.isNotEmpty(record.get(SubscriptionTable.SUBSCRIPTION.ID))) {
            tcBuilder.subscriptionBuilder(toSubscriptionBuilder(record));
        }

        return tcBuilder;
    }

    /**
     * Called for each row that carries a plan name; the rate limit is copied exactly as stored.
     */
    public ApiPolicyServicePlanUsage mapToPlanUsage(org.jooq.Record record) {
        return ApiPolicyServicePlanUsage.builder()
                .name(record.get(PlanUsageTable.PLAN_USAGE.NAME))
                .rateLimit(record.get(PlanUsageTable.PLAN_USAGE.RATE_LIMIT))
                .build();
    }

    private ApiPolicyServiceApiKey toApiKey(org.jooq.Record record) {
        // The stored secret is an encrypted token. It must decrypt and pass its HMAC check before
        // the key is built; otherwise mapping the whole row fails.
        Plaintext decryptedSecret = decrypt(record.get(ApiKeyTable.API_KEY.SECRET));
        String fingerprint = record.get(ApiKeyTable.API_KEY.FINGERPRINT);
        // The key's own lock flag follows the same rule of 0 or non-zero as the principal's.
        return ApiPolicyServiceApiKey.builder()
                .locked(record.get(ApiKeyTable.API_KEY.LOCKED) != 0)
                .validFrom(DbTimestamps.toInstantFromNullable(record.get(ApiKeyTable.API_KEY.VALID_FROM)))
                .validTo(DbTimestamps.toInstantFromNullable(record.get(ApiKeyTable.API_KEY.VALID_TO)))
                .secret(apiKeySecret(apiKeySecretValueFromString(decryptedSecret.getValue()),
                        apiKeySecretFingerprintFromString(fingerprint)))
                .build();
    }

    private ApiPolicyServiceSubscriptionBuilder toSubscriptionBuilder(org.jooq.Record record) {
        // Plans start as an empty HashSet, and CollectClients adds one plan for each plan row
        // through the builder.
        return ApiPolicyServiceSubscription.builder()
                .id(subscriptionId(record.get(SubscriptionTable.SUBSCRIPTION.ID)))
                .plans(new HashSet<>());
    }

    private Plaintext decrypt(String value) {
        // Only TicketEncodingException is translated here; other runtime exceptions from
        // decryption propagate to the repository's wrapper.
        try {
            return macAndEncrypter.decryptAndCheckHmac(new JweToken(value));
        } catch (TicketEncodingException e) {
            throw new FailureException("failed to decrypt API key secret", e);
        }
    }
}
