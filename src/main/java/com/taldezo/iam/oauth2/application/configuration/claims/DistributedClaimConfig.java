/*
 * Describes one distributed claim entry: a list of claim names and the endpoint from which those
 * claims can be fetched. It holds no logic. Lombok supplies the getters, a builder and both
 * constructors, and the property annotations declare the constraints as metadata.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Configuration for distributed claims.
 */
@Plugin(description = "<p>Distributed Claims provide a way to include static references to claims held by 3rd party claims"
        + " providers.</p><p>The client may then fetch those claims using the given URL from the"
        + " claims providers.</p><p>Supplying an 'access_token' is currently not supported.</p>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DistributedClaimConfig {

    @StringListProperty(
            optional = false,
            minElements = 1,
            description = "<p>The claim name(s) to be obtained using the distributed claim.</p>"
                    + "<p>These names will be used in the <tt>_claim_names</tt> object to reference this distributed claim.</p>")
    private List<String> claimNames;

    /**
     * Holds the same text as the field name claimNames, so it stays correct only while the two
     * match. Renaming that field means updating this constant too.
     */
    public static final String CLAIM_NAMES_PROPERTY = "claimNames";

    /**
     * Stored as given. Nothing in this class checks the URL format or that the endpoint answers
     * with a JWT.
     */
    @StringProperty(
        optional = false,
        description = "<p>The resource endpoint from which the associated Claim can be retrieved. "
                    + "The endpoint MUST return the Claim as a JWT.</p>")
    private String endpointUrl;

}
