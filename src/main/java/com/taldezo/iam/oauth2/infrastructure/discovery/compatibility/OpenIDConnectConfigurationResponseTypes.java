/*
 * Checks whether a provider's discovery metadata advertises a response type this code can use, and
 * the only accepted one is the plain authorization code type. validate reads the metadata's
 * response types and returns either SUCCESS or a result carrying one incompatibility. That
 * incompatibility points back at this checker, so its getName label appears in the message.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.util.List;
import java.util.Set;

import static com.taldezo.iam.oauth2.infrastructure.discovery.compatibility.OpenIDConnectCompatibilityResult.SUCCESS;
import static com.taldezo.iam.oauth2.infrastructure.discovery.compatibility.OpenIDConnectCompatibilityResult.withIncompatibility;

public final class OpenIDConnectConfigurationResponseTypes implements OpenIDConnectConfiguration
{
    static final String RESPONSE_TYPES_CONFIGURATION_NAME = "response types";

    /**
     * A provider passes if any type it lists equals a member here. For example, listing code and
     * id_token passes through code, while listing only id_token fails.
     */
    private static final Set<ResponseType> COMPATIBLE_RESPONSE_TYPES = ImmutableSet.of(
            new ResponseType(ResponseType.Value.CODE));

    @Override
    public String getName()
    {
        return RESPONSE_TYPES_CONFIGURATION_NAME;
    }

    @Override
    public OpenIDConnectCompatibilityResult validate(OIDCProviderMetadata providerMetadata)
    {
        List<ResponseType> responseTypes = providerMetadata.getResponseTypes();

        if (responseTypes == null)
        {
            return withIncompatibility(new OpenIDConnectIncompatibilityMissingConfiguration(this));
        }

        // Only membership matters, because the hash set drops the order and any duplicates in the
        // provider's list.
        Set<ResponseType> intersection = Sets.intersection(
                COMPATIBLE_RESPONSE_TYPES,
                Sets.newHashSet(responseTypes));

        if (intersection.isEmpty())
        {
            return withIncompatibility(new OpenIDConnectIncompatibilityNoneFoundValuesSupported<>(
                    this,
                    COMPATIBLE_RESPONSE_TYPES,
                    responseTypes));
        }

        return SUCCESS;
    }
}
