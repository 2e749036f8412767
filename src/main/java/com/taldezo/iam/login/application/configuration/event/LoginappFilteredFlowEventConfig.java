/*
 * Wraps another subscribed event in optional filters on step ID, on flow ID or application ID, and
 * on flow type, and is itself a subscribed event. Absent filters are exposed as empty Optionals,
 * so code reading them can skip a filter that is not set. A static configuration validator reads
 * the wrapped "event" property and rejects it when it is another filtered event or a generic step
 * result event, which prevents this class from being nested inside itself. The public constants
 * supply the allowed flow type strings and the group name shared by the annotations.
 */
package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.LoginappSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The generated all-args constructor takes the instance fields in declaration order: event,
 * stepIdPattern, flowIdPattern, requiredFlowType.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Plugin(description = """
    <p>Filters flow events based on the below defined properties.</p>
    <p>If several of these properties are configured, all conditions must be met.</p>
    <p>Note that the filter properties are only applicable to events that are emitted inside a flow.
    A subscriber will not be notified of an event that was emitted by a session-less REST call
    (i.e. end-points under <tt>/protected/my/</tt> or the end-point <tt>/protected/secret-questions</tt>).</p>
    <p><strong>Use Case 1</strong>: You want to subscribe to all events (of the specified type) occurring in a
    protected self-service flow.</br>
    Precondition: You have assigned each self-registration flow a flow ID starting with "prot-self-service-".
    E.g.: <tt>prot-self-service-address-change</tt></br>
    Required Pattern for Flow ID: <tt>prot-self-service-.*</tt></p>
    <p><strong>Use Case 2</strong>: You want to subscribe to all events (of the specified type) NOT occurring in a
    self-registration flow.</br>
    Precondition: You have assigned each self-registration flow a flow ID starting with "self-registration-".
    E.g.: <tt>self-registration-business-customers</tt></br>
    Required Pattern for Flow ID: <tt>((?!self-registration-).)*</tt></p>""",
    displayName = "Filtered Flow Event")
@Groups(
    groupSequence = {"Basic Settings", LoginappFilteredFlowEventConfig.FILTER_PROPERTIES},
    openGroups = {"Basic Settings", LoginappFilteredFlowEventConfig.FILTER_PROPERTIES})
public class LoginappFilteredFlowEventConfig implements LoginappSubscribedEventConfig {
  // When requiredFlowType is set, it holds exactly one of these four strings, because they are its
  // allowedValues; code comparing flow types has to use these exact display names.
  public static final String AUTHENTICATION_AND_AUTHORIZATION_DISPLAY_NAME = "Authentication and Authorization";
  public static final String PUBLIC_SELF_SERVICE_DISPLAY_NAME = "Public Self-Service";
  public static final String SELF_SERVICE_DISPLAY_NAME = "Protected Self-Service";
  public static final String USER_SELF_REG_DISPLAY_NAME = "User Self-Registration";

  // Shared by @Groups and each filter field's @GroupProperty, so all filter fields land in the
  // same group.
  public static final String FILTER_PROPERTIES = "Filter Properties";

  // Required inner event that the filters apply to; validateSubscribedEvent restricts which plugin
  // classes it may hold.
  @PluginProperty(description = "Subscribed event for which the user should be notified.", optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private LoginappSubscribedEventConfig event;

  // Has to equal the field name "event", because the validator looks the property up by this
  // string; renaming the field without changing this would break the lookup.
  public static final String EVENT_PROPERTY_NAME = "event";

  // Null when not configured; per the description, once it is set, events without a step ID no
  // longer reach the subscriber.
  @RegexProperty(description = """
      If configured, the subscriber is only notified of events that have a step ID and whose step ID \
      matches the defined pattern. See plugin documentation for examples.""", optional = true, displayName = "Step ID Pattern")
  @GroupProperty(groupIdentifier = FILTER_PROPERTIES)
  private Pattern stepIdPattern;

  // Null when not configured; the same pattern covers the flow ID, or the application ID for
  // authentication flows.
  @RegexProperty(description = """
      If configured, the subscriber is only notified of events whose flow ID (or application ID in case of an \
      authentication flow) matches the defined pattern. See plugin documentation for examples.""", optional = true, displayName = "Flow ID / Application ID Pattern")
  @GroupProperty(groupIdentifier = FILTER_PROPERTIES)
  private Pattern flowIdPattern;

  // Null means events from any flow type are allowed.
  @StringProperty(description = """
      The subscriber is only notified of events from flows of the configured type. \
      If no type is configured, by default events of any flow type are allowed.""",
      allowedValues = {AUTHENTICATION_AND_AUTHORIZATION_DISPLAY_NAME,
          PUBLIC_SELF_SERVICE_DISPLAY_NAME,
          SELF_SERVICE_DISPLAY_NAME,
          USER_SELF_REG_DISPLAY_NAME
      },
      optional = true)
  // filter is applicable only for events that come from flows
  @GroupProperty(groupIdentifier = FILTER_PROPERTIES)
  private String requiredFlowType;

  // Resolves the effective value of the "event" property and checks its plugin class. Example: a
  // filter whose event is a user event returns normally, while a filter whose event is another
  // filtered flow event, or a generic step result event, throws
  // PropertyConstraintViolationException, which is attached to the "event" property.
  @ConfigurationValidator
  public static void validateSubscribedEvent(PluginConfiguration config, ConfigurationEnvironment env,
      ConfigurationContext context, Environment valenv) throws ConfigurationException {
    PluginConfiguration plugin = PluginPropertyValueReader.effectivePluginPropertyValue(config, EVENT_PROPERTY_NAME, env,
        context);
    // Accepted events leave through the early return, so the throw below is reached only for the
    // two forbidden classes.
    if (!plugin.isOfPluginClass(LoginappFilteredFlowEventConfig.class) &&
        !plugin.isOfPluginClass(GenericStepResultSubscribedEventConfig.class)) {
      return;
    }
    throw new PropertyConstraintViolationException(EVENT_PROPERTY_NAME, config, env, context,
        "Invalid subscribed event. It is not possible " +
            "to define nested event filters.");
  }

  public LoginappSubscribedEventConfig getEvent() {
    return event;
  }

  // An empty Optional means no step ID filter is applied; the same holds for the two getters
  // below.
  public Optional<Pattern> getStepIdPattern() {
    return Optional.ofNullable(stepIdPattern);
  }

  public Optional<Pattern> getFlowIdPattern() {
    return Optional.ofNullable(flowIdPattern);
  }

  public Optional<String> getRequiredFlowType() {
    return Optional.ofNullable(requiredFlowType);
  }
}
