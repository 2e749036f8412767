/*
 * Checks a SanitizedPageParameter against the maximum page size from PageParameterLimits, rejects
 * negative offsets, and logs the reason for each rejection at info level.
 */
package com.taldezo.iam.base.infrastructure.validation;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class PageParameterValidator
        implements ConstraintValidator<ValidPageParameter, SanitizedPageParameter> {

    private static final ELogger LOG = ELoggerFactory.getLogger(PageParameterValidator.class);

    /**
     * The limits are fetched from the Provider on each get call, not at construction, so every
     * check uses what the provider hands out at that moment.
     */
    private final Provider<PageParameterLimits> pageParameterLimits;

    @Inject
    public PageParameterValidator(Provider<PageParameterLimits> pageParameterLimits) {

        this.pageParameterLimits = pageParameterLimits;
    }

    @Override
    public void initialize(ValidPageParameter constraintAnnotation) {

        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(SanitizedPageParameter pageParameter, ConstraintValidatorContext context) {

        // The limit is checked before the offset, so a request that is bad in both ways logs only
        // the limit message.
        if (!isInRange(pageParameter)) {
            LOG.info(EDefaultLogType.GENERIC_LOG_TYPE, String.format(
                    "REST request violates configured page limit. Query parameter page[limit]=%d not in range >= 0 and <= %d",
                    pageParameter.getRequestedLimit(),
                    pageParameterLimits.get().maxPageSize()));
            return false;
        }

        if (pageParameter.getOffset() < 0) {
            LOG.info(EDefaultLogType.GENERIC_LOG_TYPE, "Invalid offset: " + pageParameter.getOffset());
            return false;
        }

        return true;
    }

    private boolean isInRange(SanitizedPageParameter pageParameter) {

        // Both ends are inclusive: with maxPageSize 100, limits 0 and 100 pass while -1 and 101
        // fail. defaultPageSize plays no part here.
        return pageParameter.getRequestedLimit() >= 0 && pageParameter.getRequestedLimit() <= pageParameterLimits.get().maxPageSize();
    }
}
