package com.taldezo.iam.common.domain.model.request;

/** The virtual host name (or virtual host alias) qualifies the request target host, e.g.
 * <ul>
 * <li> server name indication in the TLS handshake
 * <li> host header field in the HTTP header.
 * </ul>
 **/

public record VirtualHostName(String name) {
}
