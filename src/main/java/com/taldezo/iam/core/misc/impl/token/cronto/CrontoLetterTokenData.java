package com.taldezo.iam.core.misc.impl.token.cronto;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.util.DateRange;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;

/**
 * CrontoLetterTokenData contains all letter token specific data from the token's data elements. Useful for
 * creating the token as well as for aggregating all the information that the letter token has.
 */
@Builder
public record CrontoLetterTokenData(
     String serialId,
     Set<CrontoHandler.PlatformType> allowedPlatformTypes,
     Optional<Integer> numberOfAllowedActivations,
     DateRange validityRange,
     Date generationDate,
     int totalUsages,
     Date firstUsageDate,
     Date latestUsageDate,
     Set<String> printingOptions,
     Optional<Date> lastPrintingDate,
     Optional<Cryptogram> activationCryptogram )
{
}
