/*
 * Built-in metadata item kinds for the request IP address and the user agent header.
 */
package com.taldezo.iam.base.api.domain.model.event.metadata;

public enum StandardEventMetadataItemType implements EventMetadataItemType {
	REQUEST_IP_ADDRESS,
	USER_AGENT_REQUEST_HEADER;
}
