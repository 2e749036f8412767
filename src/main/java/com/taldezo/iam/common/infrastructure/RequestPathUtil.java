/*
 * Classifies incoming servlet requests by servlet path as REST API, Jersey-served endpoints,
 * single-page UI, static assets or the public msofba path. Non-HTTP requests yield an empty path
 * and match none of these. One isRestApiCall overload instead compares a raw request URI against
 * the context path plus rest, using Path element semantics.
 */
package com.taldezo.iam.common.infrastructure;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Utility for checking under which path pattern the request arrived.
 */
public final class RequestPathUtil {

    /**
     * Matches /ui/app and everything below it; these are SPA routes rather than files.
     */
    private static final Pattern UI_APP_PATTERN = Pattern.compile( "/ui/app(/.*)?" );

    private static final Collection<String> STATIC_ASSET_PATHS = List.of( "/css/", "/images/", "/js/", "/fonts/" );


    private RequestPathUtil() {

    }

    public static boolean isRestApiCall( ServletRequest servletRequest ) {

        return iamServletPath( servletRequest ).map( servletPath -> servletPath.startsWith( "/rest/" ) ).orElse( false );
    }

    public static boolean isRestApiCall( String servletContextPath, String requestUri ) {

        // Path.startsWith compares whole name elements, so with context /iam the URI
        // /iam/rest/users matches but /iam/restx does not. An empty context is treated as the
        // root.
        Path requestPath = Paths.get( requestUri );
        Path restContextPath = Paths.get( servletContextPath.isEmpty() ? "/" : servletContextPath, "rest" );

        return requestPath.startsWith( restContextPath );
    }

    public static boolean isJerseyCall( ServletRequest servletRequest ) {

        // oauth2, SAML and REST
        return isRestApiCall( servletRequest )
            || iamServletPath( servletRequest ).map( servletPath -> servletPath.equals( "/oauth2/v3" ) || servletPath.equals( "/saml2" ) ).orElse( false );
    }

    public static boolean isSpaCall( ServletRequest servletRequest ) {

        return iamServletPath( servletRequest ).map( servletPath -> servletPath.startsWith( "/ui/" ) ).orElse( false );
    }

    public static boolean isStaticAsset( ServletRequest servletRequest ) {

        Optional<String> servletPath = iamServletPath( servletRequest );

        if ( servletPath.isEmpty() ) {
            return false;
        }

        // Example: /favicon.ico, /js/app.js and /ui/logo.png count as assets, but /ui/app/settings
        // does not because it matches the SPA route pattern.
        return isRootFaviconPath( servletPath.get() ) ||
            hasStaticAssetPrefix( servletPath.get() ) ||
            isStaticSpaAsset( servletRequest, servletPath.get() );
    }

    public static boolean isMsofbaCall( ServletRequest servletRequest ) {

        return iamServletPath( servletRequest ).map( path -> path.startsWith( "/public/msofba/" ) ).orElse( false );
    }

    private static Optional<String> iamServletPath( ServletRequest servletRequest ) {

        if ( !(servletRequest instanceof HttpServletRequest) ) {
            return Optional.empty();
        }

        return Optional.of( ( (HttpServletRequest) servletRequest ).getServletPath() );
    }

    private static boolean isStaticSpaAsset( ServletRequest servletRequest, String servletPath ) {

        // Under /ui/, every path except the /ui/app route tree is treated as a file.
        return isSpaCall( servletRequest ) && !UI_APP_PATTERN.matcher( servletPath ).matches();
    }

    private static boolean hasStaticAssetPrefix( String servletPath ) {

        // Each prefix ends in a slash, so /css/site.css is an asset while /cssx is not.
        return STATIC_ASSET_PATHS.stream().anyMatch( servletPath::startsWith );
    }

    private static boolean isRootFaviconPath( String servletPath ) {

        return "/favicon.ico".equals( servletPath );
    }
}
