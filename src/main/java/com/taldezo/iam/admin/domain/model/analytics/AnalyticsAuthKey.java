/*
 * Holds a Base64 text key and decodes it to raw bytes on each call.
 */
package com.taldezo.iam.admin.domain.model.analytics;

import org.apache.commons.codec.binary.Base64;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AnalyticsAuthKey {

	private String key;

	public byte[] asByteArray() {
		return Base64.decodeBase64(key);
	}

}
