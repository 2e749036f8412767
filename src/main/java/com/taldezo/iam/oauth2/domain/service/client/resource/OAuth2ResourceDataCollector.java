package com.taldezo.iam.oauth2.domain.service.client.resource;

import java.util.Optional;

/**
 * A merge never changes the receiver. Callers must continue with the returned collector, which may
 * be a failed one.
 */
public interface OAuth2ResourceDataCollector {

	/**
	 * Verifies that the passed data can be merged with the currently collected data. A successful operation results in
	 * the creation of a new instance which contains the corresponding data from the merged data.
	 *
	 * @param other the resource data to merge
	 *
	 * @return a new collector which contains the merged data.
	 *
	 * @throws IllegalStateException if the merge operation leads to ill-defined data.
	 */
	OAuth2ResourceDataCollector collectorWithMergedData(OAuth2SingleResourceData other);

	/**
	 * Builds the resource data containing all data collected within this collector. Requires the username to be
	 * present, as it is a mandatory value for an authentication.
	 *
	 * @return the collected resource data or empty, if no username has been provided.
	 */
	Optional<OAuth2ResourceData> buildResourceData();

	/**
	 * @return {@code false} if a failure occurred during data collection, {@code true} otherwise
	 */
	boolean isSuccessful();

}
