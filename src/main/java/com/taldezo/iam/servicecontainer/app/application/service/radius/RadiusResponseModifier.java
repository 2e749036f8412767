/*
 * Declares one callback that lets an implementation change a RADIUS response, given the access
 * request that led to it and the authentication result.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius;

import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerResponse;

public interface RadiusResponseModifier {

    /**
     * Nothing is returned, so any change has to be made on the response object passed in.
     */
    void modifyResponse(
            IamRadiusServerResponse response,
            IamRadiusServerAccessRequest request,
            AuthenticationResult authenticationResult
    );
}
