/*
 * Creates a pooling connection-manager builder for Apache HttpClient 5, using the given TLS
 * strategy and a fixed connection lifetime. It returns the unbuilt builder, so callers can add
 * pool settings before calling build().
 */
package com.taldezo.iam.core.misc.util.httpclient;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

public final class PoolingHttpClientConnectionManagerFactory {
    /**
     * Pooled connections older than ten minutes are not reused, whatever their idle state.
     */
    private static final TimeValue DEFAULT_TIME_TO_LIVE = TimeValue
            .of(Duration.of(10, ChronoUnit.MINUTES));

    public static PoolingHttpClientConnectionManagerBuilder createDefaultConnectionManager(
            TlsSocketStrategy tlsSocketStrategy, Duration connectionTimeout
    ) {
        // One value sets both the connect and the socket timeout. For example, 30 seconds makes
        // both a slow handshake and a 30-second silence while reading fail.
        Timeout timeout = Timeout.of(connectionTimeout);
        return PoolingHttpClientConnectionManagerBuilder.create()
                .setTlsSocketStrategy(tlsSocketStrategy)
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                        .setConnectTimeout(timeout).setSocketTimeout(timeout)
                        .setTimeToLive(DEFAULT_TIME_TO_LIVE).build());
    }

    private PoolingHttpClientConnectionManagerFactory() {
    }
}
