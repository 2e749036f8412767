/*
 * Common contract for static request headers: a name and value pair, plus shared validation
 * patterns.
 */
package com.taldezo.iam.common.application.configuration.restclient;

public interface StaticRestRequestHeaderConfig {

	String HTTP_HEADER_NAME_REGEX = "[a-zA-Z0-9_-]+";
	String HTTP_HEADER_VALUE_REGEX = "[\\x20-\\x7E]+"; // printable ASCII characters, including space

	String getHeaderName();
	String getHeaderValue();

}
