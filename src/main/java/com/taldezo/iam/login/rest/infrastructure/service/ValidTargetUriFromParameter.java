package com.taldezo.iam.login.rest.infrastructure.service;

import java.net.URI;

/**
 * Marker class to distinguish valid target URIs from parameter
 */
public record ValidTargetUriFromParameter(URI uri) {
}
