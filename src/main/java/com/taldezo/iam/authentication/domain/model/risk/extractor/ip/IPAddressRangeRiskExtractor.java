/*
 * Assigns risk tags purely from the client IP of the current request: an IPv4 address inside any
 * of the injected ranges yields the configured matching tags, and anything else yields the
 * mismatching tags. Each outcome is written through the RiskTagLogger built from the class logger
 * and signing logger, with the same tag set that is returned. No login history is consulted.
 */
package com.taldezo.iam.authentication.domain.model.risk.extractor.ip;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractor;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractorContext;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.ip.IPAddressRangeRiskExtractorFlowConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.RiskTagLogger;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.request.IpAddress;
import com.taldezo.iam.core.misc.util.ip.IP4Range;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;

@LogicForConfig(IPAddressRangeRiskExtractorFlowConfig.class)
public class IPAddressRangeRiskExtractor implements RiskExtractor {

    private static final ELogger LOG = ELoggerFactory.getLogger(IPAddressRangeRiskExtractor.class);

    private final List<IP4Range> ip4Ranges;
    private final MatchingRiskTags matchingRiskTags;
    private final MismatchingRiskTags mismatchingRiskTags;
    private final RiskTagLogger logger;

    @Inject
    public IPAddressRangeRiskExtractor(final List<IP4Range> ip4Ranges, final MatchingRiskTags matchingRiskTags,
            final MismatchingRiskTags mismatchingRiskTags, final SigningLogger signingLogger) {
        this.ip4Ranges = ip4Ranges;
        this.matchingRiskTags = matchingRiskTags;
        this.mismatchingRiskTags = mismatchingRiskTags;
        this.logger = RiskTagLogger.of(LOG, signingLogger);
    }

    @Override
    public Set<RiskTag> extractRiskTags(final RiskExtractorContext context) {
        final IpAddress clientIp = context.requestAttributes().getClientIp();

        // Non-IPv4 clients, such as IPv6 ones, are never checked against the ranges and always get
        // the mismatching tags.
        if (!clientIp.isIPv4()) {
            logger.logRiskTags(mismatchingRiskTags.values(), "Current IP " + clientIp.value() + " is no IPv4 address.");
            return mismatchingRiskTags.values();
        }

        // An empty range list makes this false, so every IPv4 client then gets the mismatching
        // tags.
        if (!isIpInRange(clientIp, ip4Ranges)) {
            logger.logRiskTags(mismatchingRiskTags.values(),
                    "Current IP " + clientIp.value() + " is not within the configured ranges.");
            return mismatchingRiskTags.values();
        }

        logger.logRiskTags(matchingRiskTags.values(),
                "Current IP " + clientIp.value() + " is within the configured ranges.");
        return matchingRiskTags.values();
    }

    @Override
    public int getMaxLoginHistoryEntries() {
        // Zero because the decision uses only the current request, never past logins.
        return 0;
    }

    private static boolean isIpInRange(final IpAddress ip, final List<IP4Range> range) {
        // Ranges are tried in list order, and the loop stops at the first one containing the
        // address; the address is rebuilt as an InetAddress from its raw bytes on each iteration.
        for (final IP4Range ipRange : range) {
            try {
                if (ipRange.isIPAddressInRange(InetAddress.getByAddress(ip.getAddress()))) {
                    return true;
                }
            } catch (final UnknownHostException e) {
                // An unconvertible address is treated as not in this range
            }
        }

        return false;
    }
}
