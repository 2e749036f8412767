package com.taldezo.iam.base.domain.service.uri;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.net.PercentEscaper;

import jakarta.annotation.Nonnull;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;

public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Splits an url into url-part, query-part and fragment-part.
     */
    @Getter
    @Builder
    static class UrlParts {
        private final String url;
        private final Optional<String> query;
        private final Optional<String> fragment;

        /**
         * Query is the text between the first '?' and the first '#', and fragment is everything
         * after the first '#'. Example: "h/p?a=1#x" gives url "h/p", query "a=1", fragment "x". A
         * null or empty url is rejected.
         */
        static UrlParts split(String url) {
            Validate.notEmpty(url, "url must not be null or empty");
            return builder().url(UrlSplitter.getUrl(url)).query(UrlSplitter.getQuery(url))
                    .fragment(UrlSplitter.getFragment(url)).build();
        }

        static String assemble(String url, Optional<String> query, Optional<String> fragment) {
            // Each separator is written only for a present part. Because split drops blank parts,
            // "h/p?#" comes back as "h/p".
            return url + query.map(q -> "?" + q).orElse("") + fragment.map(f -> "#" + f).orElse("");
        }

        private static class UrlSplitter {

            /**
             * The fragment is cut off first so that a '?' inside it is not taken as the query
             * start. Example: "h/p#f?x" gives "h/p".
             */
            private static String getUrl(String fullUrl) {
                String url = fullUrl;
                if (Strings.CS.contains(url, "#")) {
                    url = StringUtils.substringBefore(url, "#");
                }
                if (Strings.CS.contains(url, "?")) {
                    url = StringUtils.substringBefore(url, "?");
                }
                return url;
            }

            private static Optional<String> getQuery(String url) {
                // The fragment is removed before looking for '?', for the same reason as in
                // getUrl.
                String urlAndQuery = StringUtils.substringBefore(url, "#");
                // An empty or whitespace-only query is reported as absent.
                return Optional.ofNullable(StringUtils.trimToNull(StringUtils.substringAfter(urlAndQuery, "?")));
            }

            private static Optional<String> getFragment(String url) {
                return Optional.ofNullable(StringUtils.trimToNull(StringUtils.substringAfter(url, "#")));
            }
        }
    }

    /**
     * @param url e.g. app.example/sign-off
     * @param paramName e.g. state
     * @param paramValue If the value is null or blank only the url encoded parameter name is included in the URL
     * @return the new URL with the added parameter e.g. app.example/sign-off?state=asdf
     */
    public static String addParameterToUrl(String url, String paramName, String paramValue) {
        // With a blank name the url is returned unchanged and is not validated.
        if (StringUtils.isBlank(paramName)) {
            return url;
        }
        UrlParts urlParts = UrlParts.split(url);
        String paramPart = createParameterPart(paramName, paramValue);
        // The parameter is appended after any existing query. Earlier parameters with the same
        // name are kept.
        Optional<String> newQuery = Optional
                .of(urlParts.getQuery().map(query -> query + "&" + paramPart).orElse(paramPart));
        return UrlParts.assemble(urlParts.getUrl(), newQuery, urlParts.getFragment());
    }

    private static String createParameterPart(String paramName, String paramValue) {
        // A blank value yields the bare name without '='. extractUrlParameters skips such pairs.
        if (StringUtils.isBlank(paramValue)) {
            return urlEncodeUrlParameter(paramName);
        }
        return urlEncodeUrlParameter(paramName) + "=" + urlEncodeUrlParameter(paramValue);
    }

    public static String omitQuery(String url) {
        return UrlParts.split(url).getUrl();
    }


    /**
     * The url is split before the empty check, so a null or empty url fails even when there is
     * nothing to append.
     */
    public static String appendPathElementToUrl(String url, String pathElement) {
        UrlParts urlParts = UrlParts.split(url);

        if (StringUtils.isEmpty(pathElement)) {
            return url;
        }

        // At most one slash is dropped on each side. "a/" plus "/b" gives "a/b", but "a//" plus
        // "b" gives "a//b". The path element is not encoded.
        String baseUrl = Strings.CS.removeEnd(urlParts.getUrl(), "/");

        String newPathElement = Strings.CS.removeStart(pathElement, "/");

        String newUrl = baseUrl + "/" + newPathElement;
        return UrlParts.assemble(newUrl, urlParts.getQuery(), urlParts.getFragment());
    }

    /**
     * Not url-encoded parameter names are supported. All existing parameters with the given name are replaced by a
     * single one.
     *
     * @param paramName e.g. redirect_uri
     * @param newValue e.g. http://www.example.com
     * @return the new URL with replaced or added parameter e.g. http://example.com?redirect_uri=http%3A%2F%2Fwww.example.com
     */
    public static String replaceOrAddParameterInUrl(String url, String paramName, String newValue) {
        Objects.requireNonNull(url, "url is null.");
        Objects.requireNonNull(paramName, "paramName is null.");
        String urlWithRemovedParametersOfNameParamName = removeParametersWithName(url, paramName);
        return addParameterToUrl(urlWithRemovedParametersOfNameParamName, paramName, newValue);
    }

    /**
     * Remove all parameters with the name parameter name.
     */
    public static String removeParametersWithName(String url, String paramName) {
        Objects.requireNonNull(paramName, "paramName is null.");
        UrlParts urlParts = UrlParts.split(url);
        // The name is encoded before matching, so a raw name finds its encoded form in the query.
        // A query left empty is dropped together with its '?'.
        Optional<String> newQuery = urlParts.getQuery()
                .map(q -> StringUtils.trimToNull(
                        removeAllParametersWithNameFromQueryString(q, urlEncodeUrlParameter(paramName))));
        return UrlParts.assemble(urlParts.getUrl(), newQuery, urlParts.getFragment());
    }

    private static String removeAllParametersWithNameFromQueryString(String queryString, String urlEncodedparamName) {
        // The name must start the query or follow '&', and must be followed by '=value', the end,
        // or '&'. This keeps "a" from matching "ab=1". Removing "a" from "a=1&b=2&a=3" leaves
        // "&b=2", and the leading '&' is stripped below.
        Matcher matcher = Pattern.compile("((^|&)" + Pattern.quote(urlEncodedparamName)
                + "(=[^&]*|$|(?=&)))").matcher(queryString);
        if (matcher.find()) {
            String queryStringWithRemovedParams = matcher.replaceAll("");
            if (queryStringWithRemovedParams.startsWith("&")) {
                return StringUtils.substring(queryStringWithRemovedParams, 1);
            }
            return queryStringWithRemovedParams;
        }
        return queryString;
    }

    public static Optional<String> getUrlParameterValue(String param, String url) {
        List<String> values = extractUrlParameters(url).get(param);
        if (CollectionUtils.isEmpty(values)) {
            return Optional.empty();
        }
        // Only the first of repeated values is returned.
        return Optional.of(values.getFirst());
    }

    /**
     * <p>Extracts the URL parameter from a given URL in a map. URL parameter names are not url-encoded and results
     * are url-decoded.</p>
     * <p>A parameter name string may be associated with multiple values.</p>
     * <p>For example: for the input {@code https://host.example/path?param1=val1&param2=val2&param1=val3} the
     * returned map would contain
     * <ul>
     * <li>param1: val1</li>
     * <li>param1: val3</li>
     * <li>param2: val2</li>
     * </ul>
     *
     * @param url url containing URL-parameters
     * @return a map containing URL-parameters; empty map if there are no URL-parameters contained in the given URL
     */
    public static Map<String, List<String>> extractUrlParameters(String url) {
        // Without a query the empty string splits into one empty pair, which is skipped, so the
        // map is empty.
        String query = UrlParts.split(url).getQuery().orElse("");
        Iterable<String> pairs = Splitter.on('&').trimResults().split(query);
        // Linked* maintains order
        Map<String, List<String>> params = Maps.newLinkedHashMap();
        for (String pair : pairs) {
            List<String> keyValuePair = Splitter.on('=').trimResults().splitToList(pair);
            // Pairs without '=' or with more than one '=' are ignored, for example "flag" and
            // "a=b=c".
            if (keyValuePair.size() == 2) {
                // Names and values are trimmed before form-decoding, so '+' becomes a space.
                String key = urlDecode(keyValuePair.getFirst());
                if (!params.containsKey(key)) {
                    List<String> values = Lists.newLinkedList();
                    params.put(key, values);
                }
                List<String> values = params.get(key);
                String value = urlDecode(keyValuePair.get(1));
                values.add(value);
            }
        }
        return params;
    }

    public static boolean hasParameter(String url, String param) {
        return extractUrlParameters(url).containsKey(param);
    }

    /**
     * Uses UTF-8.
     */
    public static String urlEncodeFormPost(@Nonnull String string) {
        return URLEncoder.encode(string, StandardCharsets.UTF_8);
    }

    public static String urlEncodeFormPost(@Nonnull String string, @Nonnull Charset charset) {
        return URLEncoder.encode(string, charset);
    }

    public static String urlEncodeUrlParameter(@Nonnull String string) {
        return urlEncodeUrlParameter(string, StandardCharsets.UTF_8);
    }

    /**
     * Unlike form encoding, the space character is encoded as {@code %20} instead of {@code +}.
     *
     * @return Url encoded string
     */
    public static String urlEncodeUrlParameter(@Nonnull String string, @Nonnull Charset charset) {
        // A literal '+' in the input is already encoded as %2B, so only the spaces remain as '+'.
        // Example: "a b+c" gives "a%20b%2Bc".
        return URLEncoder.encode(string, charset).replace("+", "%20");
    }

    public static String urlEncodeCookie(@Nonnull String string) {
        return urlEncodeCookie(string, StandardCharsets.UTF_8);
    }

    // cookies is The same encoding as url-parameters
    public static String urlEncodeCookie(@Nonnull String string, @Nonnull Charset charset) {
        return urlEncodeUrlParameter(string, charset);
    }

    /**
     * These characters stay unescaped in a path segment. '/', '?', ':' and '@' are escaped, and a
     * space becomes %20.
     */
    private static final String URL_PATH_SAFE_CHARS = "-._~!$\'()*,;&=+";

    /**
     * Similar to {@link #urlEncodeUrlParameter(String)}
     */
    public static String urlEncodePathSegment(@Nonnull String string) {
        return new PercentEscaper(URL_PATH_SAFE_CHARS, false).escape(string);
    }

    public static String urlDecode(@Nonnull String string) {
        return urlDecode(string, StandardCharsets.UTF_8);
    }

    public static String urlDecode(@Nonnull String string, @Nonnull Charset charset) {
        // A malformed percent sequence makes URLDecoder throw IllegalArgumentException.
        return URLDecoder.decode(string, charset);
    }


    /**
     * Decodes the given string (e.g. the page attribute from a url) as a URL path segment. Unlike
     * {@link #urlDecode(String)}, which decodes the {@code +} character to a space, a literal {@code +} is kept.
     * <p>
     * The encoded space character in a path segment, {@code %20}, is decoded to a space.
     */
    public static String urlDecodePathSegment(@Nonnull String string) {
        // '+' is pre-escaped so the form decoder returns it literally. Example: "a+b%20c" gives
        // "a+b c".
        String fixedString = string.replace("+", "%2B");
        return urlDecode(fixedString, StandardCharsets.UTF_8);
    }
}
