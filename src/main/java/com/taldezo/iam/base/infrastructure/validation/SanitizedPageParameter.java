package com.taldezo.iam.base.infrastructure.validation;

import ch.ergon.restal.jsonapi.parameter.PageParameter;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Sanitized <a href="https://jsonapi.org/format/#fetching-pagination">offset-based pagination parameters</a>.
 * <p>
 * Invalid paging input is sanitized and silently corrected. An error is not thrown.
 */
public class SanitizedPageParameter extends PageParameter {

    /**
     * Limits come from the provider on every call rather than being stored at construction, so
     * each call reads whatever the provider supplies then.
     */
    private final Provider<PageParameterLimits> pagingParameterLimits;

    @Inject
    public SanitizedPageParameter(final Provider<PageParameterLimits> pagingParameterLimits) {
        this.pagingParameterLimits = pagingParameterLimits;
    }

    @Override
    @Schema(description = "The number of entries in the page.")
    public int getLimit() {
        // The provider is queried twice, once for the default size and once for the maximum.
        return getSanitizedLimit(pagingParameterLimits.get().defaultPageSize(), pagingParameterLimits.get().maxPageSize());
    }

    @Schema(description = "The page size to use")
    public int getSize() {
        // Alias of getLimit, so size and limit always report the same sanitized value.
        return getLimit();
    }

    @Override
    @Schema(description = "The offset of the first element to retrieve.")
    public int getOffset() {
        // Overridden only to attach the schema description; the offset is the superclass value
        // unchanged.
        return super.getOffset();
    }

    /**
     * @return the limit as originally requested, which is not necessarily the sanitized limit that was actually applied. For this call please use
     *         {@link #getLimit()}
     */
    public int getRequestedLimit() {
        // Reads the superclass value directly, bypassing the sanitizing override of getLimit.
        return super.getLimit();
    }

    /**
     * @return the page size to use per default if not specified.
     */
    public int getDefaultPageSize() {
        return pagingParameterLimits.get().defaultPageSize();
    }

    /**
     * @return the maximum page size allowed per page.
     */
    public int getMaxPageSize() {
        return pagingParameterLimits.get().maxPageSize();
    }

    /**
     * @return the original paging as requested
     */
    public PageParameter originallyRequestedPaging() {
        // Uses the requested limit, not getLimit, so the returned paging carries the unsanitized
        // size.
        return withOffsetAndLimit(getOffset(), getRequestedLimit());
    }
}
