/*
 * Parses the request's Content-Type and Accept headers with Jersey's HttpHeaderReader and rewrites
 * each into a comma-joined list where iam-variants values become separate subtypes. Each rewritten
 * value replaces the original header. Results are memoized per raw header string, because the
 * output depends only on that string. On the response side, a Content-Type held as a MediaType
 * object is mapped back to the generic JSON type carrying the variant as a parameter. A header
 * that fails to parse is passed through unchanged.
 */
package com.taldezo.iam.common.infrastructure.filter.general;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.Provider;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.glassfish.jersey.message.internal.HttpHeaderReader;

/**
 * Normalizes JSON media types sent by clients and denormalizes the media type of the response.
 * <p>
 * For {@code application/json} and {@code application/vnd.api+json} request media types, each variant listed in the
 * {@code iam-variants} parameter is expanded into its own subtype (e.g. {@code vnd.api-variant+json} or
 * {@code variant+json}), followed by the original media type without that parameter.
 * <p>
 * A response with such a variant subtype is turned back into {@code application/json} or
 * {@code application/vnd.api+json} with the variant in the {@code iam-variants} parameter.
 */
@Provider
@Priority(FilterPriority.HEADERS_2)
public final class MediaTypeNormalizationFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final String JSON = "json";

    private static final String JSON_API = "vnd.api+json";

    private static final String JSON_API_PREFIX = "vnd.api";

    private static final String JSON_SUFFIX = "+" + JSON;

    private static final String IAM_VARIANTS = "iam-variants";

    private static final Joiner MEDIA_TYPE_JOINER = Joiner.on(',');

    private static final ImmutableSet<String> NORMALIZABLE_MEDIA_SUBTYPES = ImmutableSet.of(JSON, JSON_API);

    private static final ELogger LOG = ELoggerFactory.getLogger(MediaTypeNormalizationFilter.class);

    /**
     * Each cache keeps at most 100 distinct raw header values. Callers only look up non-null
     * header strings, so the null check in the loader does not fire for them.
     */
    private static final LoadingCache<String, String> NORMALIZED_CONTENT_TYPE_HEADER_VALUE = CacheBuilder.newBuilder()
            .maximumSize(100)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(@Nonnull String headerValue) {
                    Objects.requireNonNull(headerValue);
                    return MediaTypeNormalizationFilter.normalizeContentTypeHeaderValue(headerValue);
                }
            });

    private static final LoadingCache<String, String> NORMALIZED_ACCEPT_HEADER_VALUE = CacheBuilder.newBuilder()
            .maximumSize(100)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(@Nonnull String headerValue) {
                    Objects.requireNonNull(headerValue);
                    return MediaTypeNormalizationFilter.normalizeAcceptHeaderValue(headerValue);
                }
            });

    /**
     * On a ParseException the original value is returned after a debug log, so the request goes on
     * with its header untouched.
     */
    private static String normalizeContentTypeHeaderValue(String headerValue) {
        try {
            return normalizedHeaderValue(headerValue, HttpHeaderReader.readMediaTypes(new ArrayList<>(), headerValue));
        } catch (ParseException e) {
            LOG.debug("Failed to normalize Content-Type header value " + LogUtil.logSafeQuote(headerValue), e);
            return headerValue;
        }
    }

    private static String normalizeAcceptHeaderValue(String headerValue) {
        try {
            return normalizedHeaderValue(headerValue, HttpHeaderReader.readAcceptMediaType(headerValue));
        } catch (ParseException e) {
            LOG.debug("Failed to normalize Accept header value " + LogUtil.logSafeQuote(headerValue), e);
            return headerValue;
        }
    }

    /**
     * Media types are joined with "," and no space. The debug line is built only when the result
     * differs from the input.
     */
    private static <T extends MediaType> String normalizedHeaderValue(String headerValue, List<T> mediaTypes) {
        String normalizedHeaderValue = MEDIA_TYPE_JOINER.join(normalizeMediaTypes(mediaTypes));
        if (LOG.isDebugEnabled() && !headerValue.equals(normalizedHeaderValue)) {
            LOG.debug("Normalized media type header [" + headerValue + "] to [" + normalizedHeaderValue + "].");
        }
        return normalizedHeaderValue;
    }

    private static <T extends MediaType> Iterable<MediaType> normalizeMediaTypes(Iterable<T> mediaTypes) {
        List<MediaType> normalizedTypes = new ArrayList<>();
        for (T mediaType : mediaTypes) {
            normalizeMediaType(mediaType, normalizedTypes);
        }
        return normalizedTypes;
    }

    /**
     * Parameters are copied so removing iam-variants leaves the parsed type unchanged. For a
     * normalizable type, each variant yields a type carrying the remaining parameters, added
     * before the base type. For example, application/json;iam-variants="x,y" becomes
     * application/x+json, application/y+json, application/json. Types that are not normalizable
     * are re-added with all parameters, iam-variants included.
     */
    private static void normalizeMediaType(MediaType mediaType, List<MediaType> normalizedTypes) {
        Map<String, String> parameters = new LinkedHashMap<>(mediaType.getParameters());
        if (isNormalizable(mediaType)) {
            String variants = parameters.remove(IAM_VARIANTS);
            if (variants != null) {
                for (String variant : Splitter.on(',').trimResults().split(variants)) {
                    String subtype = createSubtypeVariant(mediaType.getSubtype(), variant);
                    normalizedTypes.add(new MediaType(mediaType.getType(), subtype, parameters));
                }
            }
        }
        normalizedTypes.add(new MediaType(mediaType.getType(), mediaType.getSubtype(), parameters));
    }

    /**
     * Only the exact subtypes json and vnd.api+json of type application qualify.
     */
    private static boolean isNormalizable(MediaType mediaType) {
        return "application".equals(mediaType.getType()) &&
                NORMALIZABLE_MEDIA_SUBTYPES.contains(mediaType.getSubtype());
    }

    /**
     * The part before "+json" is kept, followed by '-', only when "+json" occurs after index 0. So
     * vnd.api+json with variant x gives vnd.api-x+json, while json with variant x gives x+json.
     */
    private static String createSubtypeVariant(String subtype, String variant) {
        StringBuilder sb = new StringBuilder();

        int index = subtype.indexOf(JSON_SUFFIX);
        if (index > 0) {
            sb.append(subtype, 0, index).append('-');
        }
        sb.append(variant).append(JSON_SUFFIX);
        return sb.toString();
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        normalizeContentTypeHeader(requestContext);
        normalizeAcceptHeader(requestContext);
    }

    private static void normalizeContentTypeHeader(ContainerRequestContext requestContext) {
        String headerString = requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE);
        if (headerString != null) {
            // getHeaderString joins repeated header values with commas, and putSingle replaces
            // them all with the one normalized string.
            requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE,
                    NORMALIZED_CONTENT_TYPE_HEADER_VALUE.getUnchecked(headerString));
        }
    }

    private static void normalizeAcceptHeader(ContainerRequestContext requestContext) {
        String headerString = requestContext.getHeaderString(HttpHeaders.ACCEPT);
        if (headerString != null) {
            requestContext.getHeaders().putSingle(HttpHeaders.ACCEPT,
                    NORMALIZED_ACCEPT_HEADER_VALUE.getUnchecked(headerString));
        }
    }

    /**
     * The variant is read back from the subtype. Any subtype not starting with vnd.api that has
     * "+json" after index 0, such as x+json, becomes application/json;iam-variants=x.
     * vnd.api-x+json becomes application/vnd.api+json;iam-variants=x. Plain json and vnd.api+json
     * are left as they are, because json has no "+json" and in vnd.api+json the character after
     * vnd.api is '+'.
     */
    @Override
    public void filter(ContainerRequestContext requestContext,
                       ContainerResponseContext responseContext) {
        MediaType contentType = getContentTypeHeader(responseContext);

        if (contentType != null && contentType.getType().equals("application")) {
            String subtype = contentType.getSubtype();
            int suffixIndex = subtype.lastIndexOf(JSON_SUFFIX);

            if (suffixIndex > 0) {
                if (!subtype.startsWith(JSON_API_PREFIX)) {
                    String variant = subtype.substring(0, suffixIndex);
                    replaceContentType(responseContext, contentType, JSON, variant);
                } else if (subtype.charAt(JSON_API_PREFIX.length()) == '-') {
                    String variant = subtype.substring(JSON_API_PREFIX.length() + 1, suffixIndex);
                    replaceContentType(responseContext, contentType, JSON_API, variant);
                }
            }
        }
    }

    /**
     * The parameters are copied and iam-variants is set, overwriting any existing value. The whole
     * Content-Type header is then replaced by the new MediaType object.
     */
    private static void replaceContentType(ContainerResponseContext responseContext, MediaType contentType,
                                           String substring, String variant) {
        Map<String, String> parameters = new LinkedHashMap<>(contentType.getParameters());
        parameters.put(IAM_VARIANTS, variant);

        MediaType denormalized = new MediaType("application", substring, parameters);
        responseContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, denormalized);
        LOG.debug("Denormalized [" + contentType + "] to [" + denormalized + "].");
    }

    /**
     * Returns null when the header is missing or held as a String rather than a MediaType, so the
     * response filter then does nothing.
     */
    private static MediaType getContentTypeHeader(ContainerResponseContext responseContext) {
        Object headerValue = responseContext.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE);
        if (headerValue instanceof MediaType) {
            return (MediaType) headerValue;
        } else {
            return null;
        }
    }

}
