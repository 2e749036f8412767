/*
 * Records when a card order was placed and by whom.
 */
package com.taldezo.iam.admin.domain.model.token.matrixcard;

import lombok.Value;

import java.util.Date;

@Value
public class MatrixCardOrder {
    Date date;

    String by;
}
