/*
 * Chooses whether Jersey sends request bodies chunked or fully buffered.
 */
package com.taldezo.iam.common.infrastructure.restclient;

/** see {@code org.glassfish.jersey.client.RequestEntityProcessing} */
public enum RequestEntityProcessing {

	CHUNKED,
	BUFFERED
}
