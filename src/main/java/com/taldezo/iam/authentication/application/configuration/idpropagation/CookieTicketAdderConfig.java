package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.authentication.api.application.configuration.idpropagation.ResponseAdderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The defaults in the property annotations are metadata, not field initializers. An instance made
 * directly with the builder or the no-args constructor therefore has cookiePath null rather than
 * "/", and secureFlag false rather than true, until those values are set. cookieName is marked
 * non-optional, yet nothing in this class enforces it. cookieDomain declares no default at all, so
 * an unset domain stays null. The descriptions note that name and path together identify a cookie,
 * so two adders sharing both would address the same cookie.
 */
@Plugin(description = "Adds a ticket string as a response cookie.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class CookieTicketAdderConfig implements ResponseAdderConfig {

    //CHECKSTYLE:OFF
    @StringProperty(
        description = "<p>The name of the cookie used to transport the ticket.</p>" +
                "<p>Only one cookie per cookie path and name can exist, therefore the name of this cookie must be " +
                "distinct from all other cookie names used by this applications (such as \"JSESSIONID\").</p>",
        optional = false,
        exampleValues = "AUTH_TICKET"
    )
    //CHECKSTYLE:ON
    private String cookieName;

    // CHECKSTYLE:OFF
    @StringProperty(
        description = "<p>The path for which the cookie is set. This determines with which future requests the cookie " +
                "will be sent to the server.</p>" +
                "<p>To add the cookie to all requests to a given domain, the value \"/\" can be used. If the cookie " +
                "should be limited to a certain backend, the corresponding context path should be used.</p>" +
                "<p>Only one cookie per cookie path and name can exist, therefore the name of this cookie must be " +
                "distinct from all other cookie for the same path (such as \"JSESSIONID\").</p>" +
                "<p>When using an Airlock Gateway (WAF), the Gateway configuration flag <em>Interpret Cookie Domains</em> " +
                "must be set. Otherwise the cookie path is ignored and cookies in the cookie store are sent with back-end" +
                " HTTP requests of the same session.</p>",
        defaultValue = "/",
        optional = true,
        exampleValues = {"/", "/appl1", "/appl2"}
    )
    // CHECKSTYLE:ON
    private String cookiePath;

    // CHECKSTYLE:OFF
    @StringProperty(
        description = "The domain for which the cookie is set. This determines with which future requests " +
            "the cookie will be sent to the server.<p>Because of security restrictions in browsers " +
            "(same origin policy) it is usually not possible to set a cookie for a different domain (except subdomains)." +
            "</p><p>Airlock Gateway (WAF) handle cookies differently and allow setting cookies for other domains " +
            "within the protected infrastructure while not exposing them to the internet. The Gateway configuration " +
            "flag <em>Interpret Cookie Domains</em> needs to be enabled for this feature. " +
            "If this flag is enabled, also the following special domain names are supported: " +
            "<ul> <li>An empty value results in the cookie only being sent to the origin server that set the cookie.</li>" +
            " <li>The value <code>.*</code> results in cookies being sent to all back-end servers.</li> <li>Setting a " +
            "different hostname results in the cookie being sent to the back-end host with that hostname.</li></ul>" +
            "Consult the Airlock Gataway documentation for more information on cookie handling.</p>",
        optional = true,
        exampleValues = {".*", "@www.test.com", "company.example"}
    )
    // CHECKSTYLE:ON
    private String cookieDomain;

    // CHECKSTYLE:OFF
    @BooleanProperty(description = "If enabled, the \"secure\"-flag of the cookie is set. " +
        "<p>If the cookie is marked as secure, the browser (and any HTTP proxy behaving like a browser) should " +
        "send the cookie only over secure connections.<br/>",
        optional = true,
        defaultValue = "true"
    )
    // CHECKSTYLE:ON
    private boolean secureFlag;

}
