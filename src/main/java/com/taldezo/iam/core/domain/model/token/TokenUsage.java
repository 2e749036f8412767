/*
 * Immutable count and dates of a token's usage, where usedAt derives the next record from the
 * previous one.
 */
package com.taldezo.iam.core.domain.model.token;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder
public class TokenUsage {

    @Nullable Date firstUsageDate;

    @Nullable Date mostRecentUsageDate;

    int totalUsages;

    public static TokenUsage notYetUsed() {
        // Builder defaults leave both dates null and the count at zero.
        return TokenUsage.builder().build();
    }

    public static TokenUsage usedAt(TokenUsage tokenUsage, Date time) {
        Preconditions.checkNotNull(tokenUsage);
        Preconditions.checkNotNull(time);
        // The first date is set only once: from notYetUsed, usedAt(t1) gives first t1, recent t1,
        // total 1, and then usedAt(t2) keeps first t1, sets recent t2, total 2.
        return TokenUsage.builder()
                .firstUsageDate(tokenUsage.getFirstUsageDate() == null ? time : tokenUsage.getFirstUsageDate())
                .mostRecentUsageDate(time)
                .totalUsages(tokenUsage.getTotalUsages() + 1)
                .build();
    }
}
