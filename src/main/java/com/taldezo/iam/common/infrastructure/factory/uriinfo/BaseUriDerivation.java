/*
 * Strategy that each REST application supplies to ExternalUriInfoFactory to turn its configured
 * base URI into its own base URI.
 */
package com.taldezo.iam.common.infrastructure.factory.uriinfo;

/**
 * Turns the base URI configured for the REST links of an application into the base URI of the
 * REST application at hand, e.g. by appending its path.
 */
@FunctionalInterface
public interface BaseUriDerivation {

    String derive(String configuredBaseUriValue);
}
