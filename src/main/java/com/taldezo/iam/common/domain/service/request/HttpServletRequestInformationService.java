/*
 * Marker sub-interface that adds nothing to the base request contract.
 */
package com.taldezo.iam.common.domain.service.request;

public interface HttpServletRequestInformationService extends HttpRequestInformationService {


}
