/*
 * Turns the authenticated user's data into gateway header instructions and sends them as one
 * control cookie on the response. propagateIdentity asks each configured HeaderConfiguration for
 * header entries and feeds them into a fresh AddHeaderControlCookie. That builder keeps one
 * HeaderInfo per header and mapping, in insertion order. It then renders a REMOVE_HEADERS list
 * naming every entry and, when any entry has a non-blank value, an ADD_HEADERS list of name-value
 * pairs, joined by '&'. No cookie is added when no entries were collected.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.sso.RestIdentityPropagator;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Airlock includes HTTP headers in the request sent back end.
 */
@Plugin(displayName = "HTTP Header Identity Propagator",
         description = "An identity propagator that sets a HTTP header to an Airlock Gateway (WAF) mapping using the control API." +
                       "<p>This propagator only works together with the Airlock Gateway. " +
                       "Using the control API (control cookie), this identity propagator plugin stores one or more HTTP headers " +
                       "with information selected from the authentee (username, roles, context-data) or statically configured values in the Airlock header. " +
                       "Each header can be stored on one or more specific Gateway mappings or on all mappings. Airlock then appends HTTP header(s) to back-end requests of the corresponding mapping(s) " +
                       "so the back-end(s) can use it/them.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class HttpHeaderIdentityPropagator implements IdentityPropagator, RestIdentityPropagator {

    @StringProperty(suggestedValues = "AL_CONTROL", defaultValue = "AL_CONTROL", optional = true,
            description = "The name of the Airlock control cookie. The name must match the control cookie name defined in the Airlock server.")
    String controlCookieName;

    /**
     * May be null, in which case propagateIdentity treats it as an empty list and sets no cookie.
     */
    @PluginListProperty(description =
            "Defines a number of values to propagate as HTTP headers using the Airlock back-end control API.",
            optional = true)
    List<HeaderConfiguration> headers;

    @Override
    public boolean propagateIdentity(Authentee authentee, HttpServletRequest request, HttpServletResponse response,
                                     List<KeyMultiValue> additionalInformationToPropagate, Map<String, Object> parameters)
            throws IdentityPropagatorException {
        // request is not checked because it is never read here.
        Objects.requireNonNull(authentee, "authentee must not be null");
        Objects.requireNonNull(response, "response must not be null");

        // A new builder on each call, so no header state carries over between calls or threads.
        AddHeaderControlCookie cc = new AddHeaderControlCookie(controlCookieName);
        for(HeaderConfiguration header : headers == null ? List.<HeaderConfiguration>of() : headers){
            // Each returned entry goes to addHeaderInfo, which throws if its name is blank, so one
            // bad entry aborts the whole call before any cookie is set.
            header.getHeaders(authentee, additionalInformationToPropagate, parameters)
                    .forEach(h -> cc.addHeaderInfo(h.getName(), h.getValue(), h.getMappingNames()));
        }

        // Empty only when no entry was collected, for example when headers is null or every
        // configuration returned nothing.
        Optional<Cookie> controlCookieOptional = cc.getAirlockControlCookie();
        if(controlCookieOptional.isPresent()){
            final Cookie controlCookie = controlCookieOptional.get();
            AuditLogger.log("Setting Airlock control cookie for identity propagation using HTTP header: " + controlCookie.getName() + " = " + controlCookie.getValue());
            response.addCookie(controlCookie);
        }

        return false;
    }

    @FieldDefaults(level = AccessLevel.PRIVATE)
    @RequiredArgsConstructor
    static public class AddHeaderControlCookie {

        public static final String AL_CONTROL_COOKIE_ADD_HEADER = "ADD_HEADERS";
        public static final String AL_CONTROL_COOKIE_REMOVE_HEADER = "REMOVE_HEADERS";

        @NonNull String cookieName;
        /**
         * Kept in insertion order with no de-duplication, so the same name added twice appears
         * twice in both cookie lists.
         */
        List<HeaderInfo> headers = new ArrayList<>();


        /**
         * A null or empty mappingNames gives one entry with a null mapping, rendered without a
         * suffix. Otherwise there is one entry per mapping; for example ("X-User", " u1 ",
         * ["m1","m2"]) adds two entries with value "u1". The value is trimmed, and trim keeps null
         * as null.
         */
        public AddHeaderControlCookie addHeaderInfo(String headerName, String headerValue, List<String> mappingNames){
            // Validate.notBlank throws NullPointerException for null and IllegalArgumentException
            // for empty or whitespace-only names.
            Validate.notBlank(headerName, "headerName must not be null or empty");
            if(mappingNames == null || mappingNames.isEmpty())
                headers.add(new HeaderInfo(headerName, StringUtils.trim(headerValue), null));
            else
                for(String mappingName : mappingNames)
                    headers.add(new HeaderInfo(headerName, StringUtils.trim(headerValue), mappingName));
            return this;
        }

        public Optional<Cookie> getAirlockControlCookie(){
            if(headers.isEmpty())
                return Optional.empty();

            // The remove list always comes first and always covers every entry, including those
            // with blank values.
            StringBuilder controlCookie = new StringBuilder()
                    .append(getRemoveHeaders());

            Optional<String> addHeaders = getAddHeaders();
            if(addHeaders.isPresent())
                controlCookie.append('&').append(addHeaders.get());

            // The whole command string is encoded again, so each name and value inside it ends up
            // encoded twice.
            Cookie cookie = new Cookie(cookieName,UrlUtils.urlEncodeCookie(controlCookie.toString()));
            // Path "/" sends the cookie with requests to every path of the host.
            cookie.setPath("/");
            return Optional.of(cookie);
        }

        private String getRemoveHeaders(){
            return AL_CONTROL_COOKIE_REMOVE_HEADER + "=" + getHeaderNames();
        }

        private Optional<String> getAddHeaders(){
            String addHeaders = getAddHeaderValue();
            // Blank when every entry has a null or blank value; the ADD_HEADERS part is then left
            // out and only REMOVE_HEADERS is sent.
            if(StringUtils.isBlank(addHeaders))
                return Optional.empty();
            return Optional.of(AL_CONTROL_COOKIE_ADD_HEADER + "=" +  addHeaders);
        }

        private String getHeaderNames(){
            return headers.stream()
                    .map(HeaderInfo::getUrlEncodedControlCookieHeaderName)
                    .collect(Collectors.joining(","));
        }

        private String getAddHeaderValue(){
            return headers.stream()
                    .filter(h -> StringUtils.isNotBlank(h.headerValue))
                    .map(HeaderInfo::getUrlEncodedControlCookieHeader)
                    .collect(Collectors.joining(","));
        }

        @FieldDefaults(level = AccessLevel.PRIVATE)
        @AllArgsConstructor
        private static final class HeaderInfo {

            @NonNull String headerName;
            String headerValue;
            String mappingName;

            public String getUrlEncodedControlCookieHeader(){
                // Name and value are joined as "Name: value" before encoding. For name X-User,
                // value u1 and mapping m1 this gives the encoded "X-User: u1" followed by "@m1".
                return UrlUtils.urlEncodeCookie(headerName + ": " + headerValue) + getMappingName();
            }

            public String getUrlEncodedControlCookieHeaderName(){
                return UrlUtils.urlEncodeCookie(headerName) + getMappingName();
            }

            private String getMappingName(){
                // A null or blank mapping gives no suffix.
                return StringUtils.isNotBlank(mappingName) ? "@" + mappingName : "";
            }
        }

    }
}
