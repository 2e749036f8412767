package com.taldezo.iam.common.infrastructure.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import jakarta.ws.rs.core.PathSegment;

import java.util.List;
import java.util.Optional;

import org.glassfish.jersey.server.ExtendedUriInfo;

/**
 * Utility to get a path param id from a request's path.
 */
public final class UriSegmentExtractor {

    private UriSegmentExtractor() {
    }

    /**
     * Extracts the path segment with the given id from the jakarta request URL.
     *
     * @param segmentId the segment's id
     * @param extendedUriInfo the path information of the URL for a jakarta request
     * @return the segment's path, if the URI contains corresponding path segment
     */
    public static Optional<String> extractSegmentWithId(final String segmentId, final ExtendedUriInfo extendedUriInfo) {
        // The second argument asks for decoded segments for the named path parameter.
        final List<PathSegment> segments = extendedUriInfo.getPathSegments(segmentId, true);
        // Returns empty when the matched route has no parameter with this id.
        if (segments.isEmpty()) {
            return Optional.empty();
        }
        // A name bound to several segments is treated as a programming error and throws
        // IllegalStateException.
        Preconditions.checkState(segments.size() == 1, "URI contains more than one path parameter with id " + segmentId);
        final PathSegment segment = Iterables.getOnlyElement(segments);
        return Optional.of(segment.getPath());
    }
}
