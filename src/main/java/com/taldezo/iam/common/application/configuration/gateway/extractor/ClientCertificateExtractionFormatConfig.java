package com.taldezo.iam.common.application.configuration.gateway.extractor;

/**
 * Marker interface for a format that the mTLS X.509 client certificate is extracted from the specified HTTP header.
 */
public interface ClientCertificateExtractionFormatConfig {}
