package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ApplicationUiSettings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.Strings;

/**
 * Redirect to a given URI that needs to be relative to the webapp root (e.g. to /ui) from any context path.
 */
@RequiredArgsConstructor(onConstructor_ = @SuppressFBWarnings(justification = "generated code"))
public final class OAuth2ApplicationUiEndpointRedirect {

    /**
     * The redirect target.
     */
    @NonNull
    private final OAuth2ApplicationUiSettings.OAuth2ApplicationUiTarget redirectSettings;

    /**
     * Returns a new redirect URI to another controller. The context path is preserved from the given {@code
     * HttpServletRequest}.
     *
     * @param request the HTTP servlet request that was used to reach the redirecting controller
     * @return new redirect URI
     */
    public URI redirectUri(HttpServletRequest request) {
        // The redirect target comes only from the settings. The request adds just its context path
        // and its parameters.
        return redirectUriPreservingParameters(redirectSettings.redirectUri(), request);
    }

    /**
     * Returns a redirect location that preserves the query parameters from the provided {@code request}. Parameters
     * that are already present in the {@code baseRedirectUri} are replaced by those of the request.
     * <p>
     * The context path of the HTTP servlet request is preserved in the result.
     * <p>
     * Note: the {@code baseRedirectUri} is expected to be relative to the webapp root.
     *
     * @param baseRedirectUri the base redirect URI
     * @param request         the HTTP servlet request that was used to reach the redirecting controller
     * @return a redirect location with the request's query parameters
     */
    private static URI redirectUriPreservingParameters(URI baseRedirectUri, HttpServletRequest request) {

        // Assuming the redirect URI is relative to the webapp context path, the following applies:
        //
        // When creating a URI with java.net.URI.resolve(), if baseUri is e.g. '/foo/', and uri is e.g. '/bar', the
        // resulting URI is '/bar' (i.e. the context path is not considered, and the value after the resolution is
        // independent of the context path).
        //
        // When the redirection happens and '/bar' is provided as the Location of the redirection, Java EE servlets
        // automatically append the context path, so the result is '/context-path/bar' (so the context path is
        // actually the intended base URI).

        String sessionContext = ServletUtils.getContextPath(request);

        // Ensure the session context ends in a "/", and resolve the provided (constant) baseRedirectUri.
        sessionContext = Strings.CS.appendIfMissing(sessionContext, "/");
        // Without the trailing slash, "/auth" resolved against "ui/app" drops the last segment and
        // gives "/ui/app". With "/auth/" it gives "/auth/ui/app". An absolute target such as "/ui"
        // ignores the base and stays "/ui".
        URI redirectLocation = URI.create(sessionContext).resolve(baseRedirectUri);

        // Every request parameter is carried over into the redirect location, including form-body
        // parameters of a POST, because getParameterMap merges them with query parameters.
        return withAppendedQueryParameter(redirectLocation, request.getParameterMap());
    }

    /**
     * Returns a new redirect URI with the given parameters set as query parameters. Query parameters of the
     * {@code baseRedirectUri} with the same name are replaced.
     *
     * @param baseRedirectUri the base redirect URI
     * @param parameterMap    the parameters to set as query parameters
     * @return a new redirect URI with the given query parameters
     */
    private static URI withAppendedQueryParameter(URI baseRedirectUri, Map<String, String[]> parameterMap) {
        IamUriBuilder uriBuilder = IamUriBuilder.fromUri(baseRedirectUri);

        // Iteration order follows the request's parameter map, so the order of query parameters in
        // the result is not guaranteed.
        for (Map.Entry<String, String[]> parameter : parameterMap.entrySet()) {
            // All values of a parameter are kept, and any same-named parameter of the configured
            // target is dropped rather than merged.
            uriBuilder.replaceQueryParam(parameter.getKey(), parameter.getValue());
        }

        return uriBuilder.build();
    }
}
