/*
 * Declares the configuration for a value map describing the current HTTP request and publishes the
 * map's key names as string constants. The @Plugin description is built from those same constants
 * through the static import, so the documented key names and the constant values cannot drift
 * apart. Implementing both ValueMapProviderConfig and EventReadyValueMapProviderConfig lets one
 * instance be used wherever either interface is accepted. The class itself holds no settings.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.application.configuration.event.EventReadyValueMapProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import static com.taldezo.iam.flow.shared.application.configuration.valueprovider.HttpRequestInformationValueMapProviderConfig.*;

/**
 * The string concatenation in this annotation compiles only because every key is a static final
 * String initialised with a literal, which makes it a compile-time constant; replacing a literal
 * with a computed value would break the build.
 */
@Plugin(displayName = HttpRequestInformationValueMapProviderConfig.HTTP_REQUEST_INFO_MAP_PROVIDER_DISPLAY_NAME,
        description =
                "<p>Provides information about the current HTTP request.</p>" +
                "<p>Currently, the following values are provided:<ul>" +
                "<li><b>" + CLIENT_IP_KEY + "</b>: " +
                "IP address of the client which issued the HTTP request (if available). Can be either IPv4 or IPv6.</li>" +
                "<li><b>" + CLIENT_IP_V4_KEY + "</b>: " +
                "IPv4 address of the client which issued the HTTP request (if IPv4 address information is available).</li>" +
                "<li><b>" + CLIENT_IP_V6_KEY + "</b>: " +
                "IPv6 address of the client which issued the HTTP request (if IPv6 address information is available).</li>" +
                "<li><b>" + SESSION_ID_KEY + "</b>: " +
                "ID of the session on the Gateway. " +
                "Not available if no Gateway is used.</li>" +
                "<li><b>" + REQUEST_ID_KEY + "</b>: " +
                "ID of the request on the Gateway. " +
                "Not available if no Gateway is used.</li>" +
                "<li><b>" + CORRELATION_ID_KEY + "</b>: " +
                "Correlation ID of the request (if any).</li>" +
                "<li><b>" + REQUEST_URL_KEY + "</b>: " +
                "URL of the HTTP request.</li>" +
                "</ul></p>" +
                "<p>The following additional values can be provided, if a geolocation provider is configured in the Loginapp:<ul>" +
                "<li><b>" + GEOLOCATION_CLIENT_LATITUDE_KEY + "</b>: " +
                "Geographical latitude coordinate (WGS84) of the client based on its IP.</li>" +
                "<li><b>" + GEOLOCATION_CLIENT_LONGITUDE_KEY + "</b>: " +
                "Geographical longitude coordinate (WGS84) of the client based on its IP.</li>" +
                "<li><b>" + GEOLOCATION_CLIENT_CONTINENT_KEY + "</b>:" +
                " Continent of the client based on its IP. Two-character code:<ul>" +
                "<li>Asia: AS</li>" +
                "<li>South America: SA</li>" +
                "<li>North America: NA</li>" +
                "<li>Africa: AF</li>" +
                "<li>Europe: EU</li>" +
                "<li>Antarctica: AN</li>" +
                "<li>Oceania: OC</li></ul>" +
                "</li>" +
                "<li><b>" + GEOLOCATION_CLIENT_COUNTRY_KEY + "</b>: " +
                "Country of the client based on its IP. Two-character ISO 3166-1 ALPHA-2 code.</li>" +
                "<li><b>" + GEOLOCATION_CLIENT_SUBDIVISION_KEY + "</b>: " +
                "Geographical subdivision of the client based on its IP. " +
                "Up to three characters describing the subdivision part of the ISO 3166-2 code (state/district/canton, ...).</li>" +
                "<li><b>" + GEOLOCATION_CLIENT_CITY_KEY + "</b>: " +
                "City of the client based on its IP.</li>" +
                "<li><b>" + GEOLOCATION_CLIENT_ZIP_KEY + "</b>: " +
                "Postal code (ZIP) of the client based on its IP.</li>" +
                "<li><b>" + GEOLOCATION_CLIENT_TIMEZONE_KEY + "</b>: " +
                "Time Zone of the client based on its IP.</li>" +
                "</ul></p>" +
                "<p>MaxMind geolocation example values (in the order listed above): " +
                "<code>37.386, -122.0838, NA, US, CA, Mountain View, 94040, America/Los_Angeles</code>." +
                " <br/>With custom geolocation providers, the format of these values might differ, " +
                "and even with a geolocation provider configured, all values are optional.</p>")
@Builder
@NoArgsConstructor
public class HttpRequestInformationValueMapProviderConfig implements  ValueMapProviderConfig, EventReadyValueMapProviderConfig {
    // Used by the displayName attribute above, and public so other code can use the same label.
    public static final String HTTP_REQUEST_INFO_MAP_PROVIDER_DISPLAY_NAME = "HTTP Request Information Map";
    // Holds whichever address family the client used, while the two keys below are documented as
    // filled only when that family is known, so a request may carry client-ip and just one of
    // them.
    public static final String CLIENT_IP_KEY = "client-ip";
    public static final String CLIENT_IP_V4_KEY = "client-ip-v4";
    public static final String CLIENT_IP_V6_KEY = "client-ip-v6";
    // This key and request-id are documented as present only when requests arrive through the
    // Gateway.
    public static final String SESSION_ID_KEY = "session-id";
    public static final String REQUEST_ID_KEY = "request-id";
    // Documented as absent when the request carries no correlation ID.
    public static final String CORRELATION_ID_KEY = "correlation-id";
    public static final String REQUEST_URL_KEY = "request-url";

    // These geolocation keys appear only if a geolocation provider is configured, and even then
    // each one is optional. With MaxMind, the latitude looks like 37.386 and the longitude like
    // -122.0838, both in WGS84.
    public static final String GEOLOCATION_CLIENT_LATITUDE_KEY = "client-latitude";
    public static final String GEOLOCATION_CLIENT_LONGITUDE_KEY = "client-longitude";
    // Holds a two-letter continent code such as EU or NA.
    public static final String GEOLOCATION_CLIENT_CONTINENT_KEY = "client-continent";
    // Holds an ISO 3166-1 alpha-2 country code, for example US.
    public static final String GEOLOCATION_CLIENT_COUNTRY_KEY = "client-country";
    // Holds only the part of the ISO 3166-2 code after the country, at most three characters, so
    // CA rather than US-CA.
    public static final String GEOLOCATION_CLIENT_SUBDIVISION_KEY = "client-subdivision";
    public static final String GEOLOCATION_CLIENT_CITY_KEY = "client-city";
    public static final String GEOLOCATION_CLIENT_ZIP_KEY = "client-zip";
    // Holds a zone name such as America/Los_Angeles in the MaxMind example; custom providers may
    // use another format.
    public static final String GEOLOCATION_CLIENT_TIMEZONE_KEY = "client-timezone";
}
