/*
 * Groups key objects into the list that Jackson writes and reads as the "keys" property.
 */
package com.taldezo.iam.techclientreg.infrastructure.transfer.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class JwkSetData {

    private List<JwkData> keys;

}
