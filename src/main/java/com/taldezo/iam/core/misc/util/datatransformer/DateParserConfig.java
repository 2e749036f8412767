/*
 * Contract for parsing a raw date string into a Result typed with Date and String.
 */
package com.taldezo.iam.core.misc.util.datatransformer;

import com.taldezo.iam.base.misc.result.Result;

import java.util.Date;

public interface DateParserConfig {
    Result<Date, String> parseDateString(String rawDate);

}
