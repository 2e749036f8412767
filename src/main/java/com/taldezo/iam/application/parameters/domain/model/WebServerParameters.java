/*
 * Holds the embedded web server's configuration: optional HTTP and HTTPS connectors, a work
 * directory, and separate settings for the server log and the access log. A null connector means
 * that connector is off, so the accessors wrap them in Optional, and connectors() collects only
 * those present, HTTP first. Each connector's scheme comes from whether it carries TLS settings,
 * and those settings point at key and trust stores built through secureStore().
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.Builder;
import lombok.Value;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Value
public class WebServerParameters {

    ConnectorParameters httpConnector;
    ConnectorParameters httpsConnector;
    Path workDir;
    WebServerLogParameters webServerLog;
    WebServerLogParameters accessLog;

    /**
     * File and password must be non-null or a NullPointerException is thrown here; type is passed
     * through unchecked.
     */
    public static SecureStore secureStore(String type, Path file, String password) {
        return new SecureStore(type,
                Objects.requireNonNull(file),
                Objects.requireNonNull(password));
    }

    public Optional<ConnectorParameters> httpConnector() {
        return Optional.ofNullable(httpConnector);
    }

    public Optional<ConnectorParameters> httpsConnector() {
        return Optional.ofNullable(httpsConnector);
    }

    /**
     * With only HTTPS set this yields a one-element list, and with neither it yields an empty
     * list.
     */
    public Collection<ConnectorParameters> connectors() {
        return Stream.of(httpConnector, httpsConnector)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Value
    @Builder
    public static class ConnectorParameters {

        int port;
        String address;
        int maxThreads;
        int maxHttpHeaderSize;
        boolean compression;
        SecureConnectorParameters secureParameters;

        public Optional<SecureConnectorParameters> secureParameters() {
            return Optional.ofNullable(secureParameters);
        }

        /**
         * Only the presence of TLS settings picks the scheme, so port 443 without them still
         * reports "http".
         */
        public String scheme() {
            return secureParameters == null ? "http" : "https";
        }

        public String toShortString() {
            return String.format("%s://%s:%s", scheme(), address, port);
        }
    }

    @Value
    @Builder
    public static class SecureConnectorParameters {

        List<String> tlsProtocols;
        String cipherSuites;
        SecureStore keyStore;
        SecureStore trustStore;
        String clientAuth;

        /**
         * A null trust store comes back as empty, while the key store has no such wrapper.
         */
        public Optional<SecureStore> trustStore() {
            return Optional.ofNullable(trustStore);
        }
    }
}
