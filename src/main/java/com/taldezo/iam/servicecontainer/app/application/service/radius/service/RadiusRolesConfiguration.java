/*
 * Contract for putting a user's roles into a Radius response as attributes, handed to the given
 * consumer together with the user name and optional message.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.service;

import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAttribute;

import java.util.Optional;
import java.util.function.Consumer;

public interface RadiusRolesConfiguration {
    void addRolesToRadiusResponse(
            String userName,
            String[] roles,
            Optional<String> message,
            Consumer<IamRadiusServerAttribute> attributeConsumer);
}
