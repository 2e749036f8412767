/*
 * Builds and runs a background loop that forwards pending outbox events to message brokers. After
 * configuration activation, initialize combines a repository built from the outbox settings, the
 * ordered broker selectors and the batch size into an outbox processor. It wraps that processor in
 * an EventOutboxService together with the interval bounds and a stop check. run then calls
 * processOutbox repeatedly until isStopping reports true, and afterwards resets the running flag,
 * the stop request and the metrics. run needs initialize to have set service first, and
 * validateIntervals rejects any configuration whose minimum interval exceeds its maximum.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.event.OutboxRepositoryConfig;
import com.taldezo.iam.common.domain.service.event.EventOutboxRepository;
import com.taldezo.iam.common.domain.service.session.IdentityStringGenerator;
import com.taldezo.iam.common.infrastructure.repository.EventOutboxRepositoryImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.servicecontainer.app.application.service.AbstractService;
import com.taldezo.iam.servicecontainer.app.application.service.event.EventOutboxService;
import com.taldezo.iam.servicecontainer.app.domain.model.event.MessageBrokerSelector;
import com.taldezo.iam.servicecontainer.app.domain.service.event.OutboxProcessorService;
import com.taldezo.iam.servicecontainer.app.domain.service.event.OutboxProcessorServiceImpl;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.List;

/**
 * Configuration for a service that regularly forwards pending messages from the outbox repository to a message broker.
 *
 * <p>With the configured interval values, the service can be set to either
 *
 * <ul>
 *   <li>high-frequency continuous message processing
 *   <li>unrestricted high-throughput message processing
 *   <li>or a balance in between.
 * </ul>
 */
@Plugin(
        displayName = EventOutboxProcessorServiceConfig.EVENT_OUTBOX_PROCESSOR_SERVICE_NAME,
        description = "This service is responsible for handling the continuous" + "\n"
                + "forwarding of event messages in the outbox repository to a message broker.")
@Groups(
        groupSequence = {
            EventOutboxProcessorServiceConfig.BASIC_SETTINGS_GROUP,
            EventOutboxProcessorServiceConfig.ADVANCED_SETTINGS_GROUP
        },
        openGroups = {EventOutboxProcessorServiceConfig.BASIC_SETTINGS_GROUP})
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class EventOutboxProcessorServiceConfig extends AbstractService {

    /**
     * Name of this service. Presented in the config UI as Display Name.
     */
    public static final String EVENT_OUTBOX_PROCESSOR_SERVICE_NAME = "Event Outbox Processor Service";

    // Shared by every instance; run uses it only for the start and stop messages.
    private static final ELogger LOG = ELoggerFactory.getLogger(EventOutboxProcessorServiceConfig.class);

    // These names tie each property to its group in the @Groups sequence, where only the basic
    // group is listed as open.
    static final String BASIC_SETTINGS_GROUP = "Basic Settings";
    static final String ADVANCED_SETTINGS_GROUP = "Advanced Settings";

    // Required; initialize takes its jooqConfig to build the repository the processor reads events
    // from.
    @PluginProperty(description = "Settings for the event outbox repository.", optional = false)
    @GroupProperty(groupIdentifier = BASIC_SETTINGS_GROUP)
    private OutboxRepositoryConfig outboxRepository;

    // initialize maps this list in order, so the first selector whose pattern matches an event
    // decides the broker. minElements = 1 ensures at least one selector exists.
    @PluginListProperty(
            description = """
        List of message broker selectors. The message is sent using the message broker configured in the first selector that matches.
        If none of the selectors match, the message is deleted from the outbox without being sent to any message broker.""",
            optional = false,
            minElements = 1)
    @GroupProperty(groupIdentifier = BASIC_SETTINGS_GROUP)
    private List<MessageBrokerSelectorConfig> messageBrokerSelectors;

    // Handed unchanged to the processor in initialize; minValue = 1 keeps it at least one event
    // per batch.
    @IntegerProperty(
            description = """
            Number of events to be processed during each run.
            A batch cycle includes reading from the repository (DB), forwarding the messages and cleanup.""",
            minValue = 1,
            defaultValue = 1000,
            optional = true)
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS_GROUP)
    private int batchSize;

    // A value of 0 is allowed, meaning no wait. validateIntervals rejects any value above
    // maxIntervalMillis, and initialize converts it to a Duration.
    @IntegerProperty(
            description = """
        Minimum interval in milliseconds to wait before sending the next batch of messages. If the sending takes
        longer than this interval, the next batch is sent immediately after sending is finished. Otherwise, the process
        waits for the remaining time of the interval to continue. If sending of all messages in a batch failed, the waiting
        interval is doubled until "Max Interval [ms]" is reached. Once at least one message could be sent successfully, the
        waiting interval is reset to this minimum.""",
            displayName = "Min. Interval [ms]",
            minValue = 0,
            defaultValue = 500,
            optional = true)
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS_GROUP)
    private int minIntervalMillis;

    // package-private to make name accessible from ConfigurationValidator
    static final String MIN_INTERVAL_MILLIS_PROPERTY = "minIntervalMillis";

    // Must be at least minIntervalMillis, which validateIntervals checks across both properties
    // since a single property's minValue cannot express that.
    @IntegerProperty(
            description = """
        Maximum interval in milliseconds to wait before sending the next batch of messages. If sending of all messages in a batch failed, the waiting
        interval is doubled until this maximum is reached. Once at least one message could be sent successfully, the
        waiting interval is reset to "Min. Interval [ms]".<br>
        This interval cannot be upheld if sending the messages takes longer than this interval (for example, due to timeouts or network issues).
        """,
            displayName = "Max. Interval [ms]",
            minValue = 0,
            defaultValue = 10000,
            optional = true)
    @GroupProperty(groupIdentifier = ADVANCED_SETTINGS_GROUP)
    private int maxIntervalMillis;

    // package-private to make name accessible from ConfigurationValidator
    static final String MAX_INTERVAL_MILLIS_PROPERTY = "maxIntervalMillis";

    // Null until initialize runs; run and stopService dereference it without a check.
    private EventOutboxService service;

    // Runs once the configuration is active and all fields are populated. It builds a new
    // repository, processor and service on each activation.
    @AfterConfigActivation
    void initialize() {
        // The repository talks to the database through the jOOQ configuration supplied by the
        // outbox settings.
        EventOutboxRepository repository = new EventOutboxRepositoryImpl(this.outboxRepository.jooqConfig());

        // Stream order follows list order, so selector priority carries over to the processor.
        List<MessageBrokerSelector> selectors =
                this.messageBrokerSelectors.stream().map(MessageBrokerSelectorConfig::getLogic).toList();

        OutboxProcessorService processor = new OutboxProcessorServiceImpl(repository, selectors, batchSize);
        // shouldStop receives a reference to isStopping rather than a fixed value, so the service
        // sees the same stop state the run loop checks. Durations come from milliseconds, for
        // example 500 becomes half a second.
        this.service = EventOutboxService.builder()
                .processor(processor)
                .minInterval(Duration.ofMillis(minIntervalMillis))
                .maxInterval(Duration.ofMillis(maxIntervalMillis))
                .shouldStop(this::isStopping)
                .build();
    }

    /**
     * Validates that the {@link #MIN_INTERVAL_MILLIS_PROPERTY minIntervalMillis} is less than or equal to the {@link
     * #MAX_INTERVAL_MILLIS_PROPERTY maxIntervalMillis}.
     */
    @ConfigurationValidator
    static void validateIntervals(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment e)
            throws ConfigurationException {
        // The method is static and has no instance fields to read, so both values are taken from
        // the configuration under validation.
        Integer minInterval = IntegerPropertyValueReader.effectiveIntegerConfigValue(
                config, MIN_INTERVAL_MILLIS_PROPERTY, env, context);
        Integer maxInterval = IntegerPropertyValueReader.effectiveIntegerConfigValue(
                config, MAX_INTERVAL_MILLIS_PROPERTY, env, context);

        // Equal values pass, so min 500 with max 500 is accepted. Min 600 with max 500 throws an
        // exception naming both properties, so each can be flagged.
        if (minInterval > maxInterval) {
            throw new PropertyConfigurationException(
                    config,
                    env,
                    context,
                    "The minimum interval must be equal to or less than the maximum interval.",
                    MIN_INTERVAL_MILLIS_PROPERTY,
                    MAX_INTERVAL_MILLIS_PROPERTY);
        }
    }

    @Override
    public String getThreadName() {
        // The fixed thread name differs from the display name returned by getName.
        return "EventOutboxProcessorService";
    }

    @Override
    public String getName() {
        return EventOutboxProcessorServiceConfig.EVENT_OUTBOX_PROCESSOR_SERVICE_NAME;
    }

    @Override
    public void run() {
        // The finally block clears the thread's log context even if processing throws.
        try {
            // The log context is set up before anything is logged, so the start message already
            // carries the new ids.
            initLogContext();
            setRunning(true);
            // Metrics are reset both here and in stopService, so they only cover a single run.
            service.resetMetrics();
            LOG.info(LogUtil.quote(getName()) + " started");
            // The stop flag is checked again after each processOutbox call returns.
            while (!isStopping()) {
                service.processOutbox();
            }
            // This step is reached only when the loop ends normally after a stop request.
            stopService();
            LOG.info(LogUtil.quote(getName()) + " stopped");
        } finally {
            ELoggerFactory.getLogContext().clear();
        }
    }

    // Clearing first drops any entries left on this thread, then one generated id is stored under
    // both GSID and REQUEST_ID so all log lines of this run share it.
    private static void initLogContext() {
        ELoggerFactory.getLogContext().clear();
        // initialize a new REQUEST_ID for correlation in the log context
        String id = IdentityStringGenerator.generateIdentityString();
        ELoggerFactory.getLogContext().put("GSID", id);
        ELoggerFactory.getLogContext().put("REQUEST_ID", id);
    }

    // Clears the running flag and the pending stop request set during run, and resets metrics.
    private void stopService() {
        setRunning(false);
        setPleaseStopToFalse();
        this.service.resetMetrics();
    }
}
