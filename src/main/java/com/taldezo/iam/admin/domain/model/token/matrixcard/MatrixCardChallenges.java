/*
 * Count of open challenges and, optionally, when they started.
 */
package com.taldezo.iam.admin.domain.model.token.matrixcard;

import lombok.Value;

import java.util.Date;
import java.util.Optional;

@Value
public class MatrixCardChallenges {
    int count;
    Optional<Date> since;
}
