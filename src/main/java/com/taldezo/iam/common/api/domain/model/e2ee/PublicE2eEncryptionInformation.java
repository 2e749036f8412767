/*
 * Mapifiable marker for public encryption data, with a fixed identifier for its metadata entry.
 */
package com.taldezo.iam.common.api.domain.model.e2ee;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;

public interface PublicE2eEncryptionInformation extends Mapifiable {
  String E2EE_INFO_METADATA_IDENTIFIER = "e2eEncryptionInformation";
}
