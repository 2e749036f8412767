package com.taldezo.iam.servicecontainer.app.application.configuration;

import com.taldezo.iam.base.misc.concurrent.ThreadUtils;
import com.taldezo.iam.common.application.configuration.event.OutboxRepositoryConfig;
import com.taldezo.iam.common.application.configuration.logging.CorrelationIdSettingsConfig;
import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.common.domain.service.sso.AcceptedSsoTicketService;
import com.taldezo.iam.common.domain.service.sso.AcceptedSsoTicketServiceImpl;
import com.taldezo.iam.common.infrastructure.factory.AcceptedSsoTicketRepositoryFactory;
import com.taldezo.iam.core.application.configuration.AcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.servicecontainer.api.domain.model.task.StoppableTask;
import com.taldezo.iam.servicecontainer.app.infrastructure.event.EventFactories;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.Controller;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.threadpool.ThreadPool;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Server is the starting point of the service container framework.
 *
 * Server instances serve the needed services such as the task scheduler. They do not contain boot logic.
 *
 */
@Plugin(typeShortName = "ServiceContainer",
        displayName = Server.SERVICE_CONTAINER_DISPLAY_NAME,
        description = "The server component used to run services such as the RADIUS interface or the task scheduler."
)
@Groups(groupSequence = {"Basic Settings", Server.EVENT_SETTINGS, "Advanced Settings"},
        openGroups = "Basic Settings")
@NoArgsConstructor
public final class Server {
    static final String EVENT_SETTINGS = "Event Settings";
    public static final AppId SERVICE_CONTAINER_CONFIG_IDENTIFIER = AppId.appId("servicecontainerapp");
    public static final String SERVICE_CONTAINER_DISPLAY_NAME = "Service Container";

    private static final ELogger LOG = ELoggerFactory.getLogger(Server.class);

    /** configured services and their threads */
    private final Map<Service, Thread> threadsByService = new LinkedHashMap<>();
    /** timestamp of when the server started. */
    private final long serverStartTime = System.currentTimeMillis();
    private ThreadPool threadPool;
    /** services to start and execute. References are updated during activation. Guarded by threadsByService. */
    @PluginListProperty(description = "The list of services to run.", optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<ServiceConfig> services;
    /**
     * Handler of accepted SSO tickets to prevent duplicate (replay) attacks.
     */
    private AcceptedSsoTicketService acceptedSsoTicketService;
    @PluginProperty(description = """
            <p>Settings for the event outbox repository. If configured, all events are stored in an outbox database table until they
            have successfully been forwarded to a message broker.</p>
            <p>If no outbox repository is configured, no events are stored. To forward events to a message broker, configure an
            Event Outbox Processor Service.</p>
            <p>Currently, only the "Delete Users Task" and the "Lock Inactive Accounts Task" publish events</p>
            """,
            optional = true)
    @GroupProperty(groupIdentifier = EVENT_SETTINGS)
    private OutboxRepositoryConfig outboxRepository;
    // Same as the field name; validateEventSettings reads the property value by this name.
    private static final String OUTBOX_REPOSITORY_PROPERTY = "outboxRepository";
    @PluginProperty(description = """
            <p>User store to load context data values that are added as <code>customData</code> to the stored events. If not configured,
            no custom data is added to the events.</p>
            <p>The data contains all context data values configured in this user store. Note that these values might contain
            sensitive information such as email addresses or phone numbers.</p>
            """,
            optional = true)
    @GroupProperty(groupIdentifier = EVENT_SETTINGS)
    private UserStoreProvider userStore;
    // Same as the field name; validateEventSettings reads the property value by this name and
    // reports violations against it.
    private static final String USER_STORE_PROPERTY = "userStore";

    @IntegerProperty(displayName = "Session Idle Timeout [m]",
            description = "Session idle timeout of the service container UI in minutes.",
            optional = true,
            exampleValues = {10, 30},
            defaultValue = 30, minValue = 1)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int sessionTimeout;

    @IntegerProperty(displayName = "Statistics Log Interval [s]",
            description = "The server logs a line with statistic information periodically. " +
                    "This setting defines the amount of seconds between such logs.",
            minValue = 10, defaultValue = 60,
            optional = true,
            exampleValues = {10, 60, 600, 3600})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int statisticLogInterval;

    @IntegerProperty(description = "Minimum number of threads in pool.",
            optional = true, minValue = 1, defaultValue = 10,
            exampleValues = {1, 10, 20})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int minimumThreads;

    @IntegerProperty(description = "Maximum number of threads in pool.",
            optional = true, minValue = 1, defaultValue = 100,
            exampleValues = {100, 500, 1000})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int maximumThreads;

    @StringProperty(description = "The service container secret is used to access the service container from the Adminapp. " +
            "The shared secret will be used to encrypt the SSO ticket, sent from the Adminapp to the service container " +
            "in order to authenticate the admin. The shared secret must be identical to the property <b>Service Container " +
            "Shared Secret</b> in the Adminapp (Advanced Settings).",
                    optional = false,
                    isSensitive = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String serviceContainerSharedSecret;

    @PluginProperty(displayName = "Accepted SSO Tickets Repository",
            description = """
                    <p>Configures the repository used to store accepted SSO tickets and reject previously accepted ones.</p>
                    <p>The in-memory repository cannot be used if multiple instances of IAM are deployed in parallel (failover, horizontal scaling).
                    Furthermore, the in-memory repository does not preserve previously accepted SSO tickets across IAM restarts.</p>""",
            optional = false,
            globalPluginReference = "globalAcceptedSsoTicketSettings")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private AcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository;

    @PluginProperty(description = """
            <p>Configures the database settings to use when persisting user trail log entries.</p>
            <p>If this value is defined, then all user trail log messages generated by the Service
            Container App module will additionally be forwarded to the database configured within
            the referenced repository plugin.</p>
            <p>All forwarded log entries are stored inside the table "USER_TRAIL_LOG". Note that
            setting this value does not disable writing log messages to the Service Container App
            log file.</p>""",
            globalPluginReference = "globalUserTrailLogRepository",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private UserTrailLogRepositoryConfig logUserTrailToDatabase;

    @PluginProperty(displayName = "Correlation ID Settings",
            description = """
                    <p>Defines settings for correlation ID transfer and logging inside the Service Container module.</p>
                    <p>If undefined, no correlation ID will be logged for this module.</p>""",
            globalPluginReference = "globalCorrelationIdSettings",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private CorrelationIdSettingsConfig correlationIdSettings;

    /**
     * Custom validation for event settings.
     *
     * @param config plugin configuration
     * @param env environment
     * @param context context
     * @param valEnv validation environment
     * @throws PropertyConfigurationException if the user configuration is invalid
     */
    @ConfigurationValidator
    static void validateEventSettings(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv) throws PropertyConfigurationException {
        PluginConfiguration userStore =
                PluginPropertyValueReader.effectivePluginPropertyValue(config, USER_STORE_PROPERTY, env, context);
        PluginConfiguration repository =
                PluginPropertyValueReader.effectivePluginPropertyValue(config, OUTBOX_REPOSITORY_PROPERTY, env, context);

        // The rule is one-directional: an outbox repository without a user store is valid, but a
        // user store without an outbox repository is rejected.
        if (userStore != null && repository == null) {
            throw new PropertyConstraintViolationException(USER_STORE_PROPERTY, config, env, context,
                    "User Store can only be configured if the Outbox Repository is configured as well.");
        }
    }

    /**
     * Returns all configured user trail log database settings.
     *
     * @return if defined, a user trail log database settings instance, otherwise an empty container
     */
    public Optional<UserTrailLogRepositoryConfig> getUserTrailLogRepositoryConfig() {
        return Optional.ofNullable(logUserTrailToDatabase);
    }

    /**
     * Returns the currently set correlation ID settings.
     *
     * @return if defined, a {@link CorrelationIdSettingsConfig} instance, otherwise an empty container
     */
    public Optional<CorrelationIdSettingsConfig> getCorrelationIdSettingsConfig() {
        return Optional.ofNullable(correlationIdSettings);
    }

    // The Singular annotation gives the builder a service(...) method that adds one entry at a
    // time. threadPool and acceptedSsoTicketService stay null until afterConfigActivation.
    @Builder
    public Server(@Singular("service") List<ServiceConfig> services,
                  AcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository,
                  int sessionTimeout, int statisticLogInterval, int minimumThreads, int maximumThreads,
                  String serviceContainerSharedSecret, UserTrailLogRepositoryConfig logUserTrailToDatabase,
                  CorrelationIdSettingsConfig correlationIdSettings, OutboxRepositoryConfig outboxRepository,
                  UserStoreProvider userStore) {
        this.services = services;
        this.acceptedSsoTicketRepository = acceptedSsoTicketRepository;
        this.sessionTimeout = sessionTimeout;
        this.statisticLogInterval = statisticLogInterval;
        this.minimumThreads = minimumThreads;
        this.maximumThreads = maximumThreads;
        this.serviceContainerSharedSecret = serviceContainerSharedSecret;
        this.logUserTrailToDatabase = logUserTrailToDatabase;
        this.correlationIdSettings = correlationIdSettings;
        this.outboxRepository = outboxRepository;
        this.userStore = userStore;
    }

    /**
     * Use this method to set the AcceptedSsoTicketService in unit tests.
     * It's not allowed to set the AcceptedSsoTicketService from outside except for this method.
     * Thus, use this method only in unit tests!
     */
    @VisibleForTesting
    public void setAcceptedSsoTicketService(AcceptedSsoTicketService acceptedSsoTicketService) {
        this.acceptedSsoTicketService = acceptedSsoTicketService;
    }

    /**
     * Returns the singleton instance of the server.
     *
     * @return the server singleton
     */
    public static Server get() {
        return Controller.getInstance().getServer();
    }

    /**
     * Returns the number of registered/configured services.
     * @return the number of configured services.
     */
    public int getNumberOfLoadedServices() {
        synchronized (threadsByService) {
            // The count includes registered services that have no thread yet.
            return threadsByService.size();
        }
    }

    /**
     * Returns the current number of running services.
     * @return the number of running services
     */
    public long getNumberOfRunningServices() {
        synchronized (threadsByService) {
            // Registered services that were never started, or that have already stopped, are not
            // counted.
            return threadsByService.keySet().stream().filter(Service::isRunning).count();
        }
    }

    @AfterConfigActivation
    void afterConfigActivation() {
        // Each activation replaces the service with a new instance, which also discards any
        // instance set through setAcceptedSsoTicketService. The repository is passed as a supplier
        // rather than as a built object.
        acceptedSsoTicketService = new AcceptedSsoTicketServiceImpl(
                () -> AcceptedSsoTicketRepositoryFactory.createAcceptedSsoTicketRepository(acceptedSsoTicketRepository));

        // This runs on every activation, before any service of this activation is started. Absent
        // outbox or user store settings are passed on as empty Optionals.
        EventFactories.buildEventFactories(
                Optional.ofNullable(outboxRepository),
                Optional.ofNullable(userStore).map(UserStoreProvider::getUserStore));

        // The pool is built only on the first activation, or after stopAndWait has cleared it.
        // Later activations reuse it, so changes to minimumThreads or maximumThreads only apply
        // once the pool has been stopped.
        if (this.threadPool == null) {
            threadPool = new ThreadPool(this.maximumThreads);
            threadPool.start(this.minimumThreads);
        }
        // Stopping and starting happen under one lock, so readers of threadsByService never see a
        // state where only half of the new list has been applied.
        synchronized (threadsByService) {
            stopAndRemoveNoLongerConfiguredServices();
            startNewlyConfiguredServices();
        }
    }

    /**
     * Stops and removes services that have been previously started but are no longer configured/being in the configured services list.
     * Please synchronize on {@link #threadsByService} when calling this method!
     */
    private void stopAndRemoveNoLongerConfiguredServices() {
        // Membership is by reference, because configuredServices() builds an identity set, and
        // that set is rebuilt for every registered service. A service that was replaced by a new
        // instance with equal content is therefore stopped and removed.
        Set<Service> servicesToRemove = threadsByService.keySet().stream().filter(service -> !configuredServices().contains(service))
                .collect(Collectors.toSet());
        for (Service serviceToRemove : servicesToRemove) {
            if (serviceToRemove.isRunning()) {
                // This runs while the caller holds the lock on threadsByService, so activation
                // blocks for up to about 1000 ms per running service being removed. The nested
                // synchronized blocks in requestServiceStop re-enter the same monitor, because
                // Java monitors are reentrant.
                stopService(serviceToRemove, 1000L);
            }
            // The entry is removed only after stopping, so requestServiceStop finds the thread and
            // interrupts it.
            threadsByService.remove(serviceToRemove);
        }
    }

    /**
     * Starts services that are configured to auto-start.
     * Please synchronize on {@link #threadsByService} when calling this method!
     */
    private void startNewlyConfiguredServices() {
        for (ServiceConfig serviceConfig : services) {
            if (!threadsByService.containsKey(serviceConfig.getService())) {
                // A null value means the service is registered but has not been started.
                // getNumberOfLoadedServices counts it, but it has no thread to interrupt.
                threadsByService.put(serviceConfig.getService(), null); // registered, no thread until started
            }
            // Services without autoStart are only registered. A service that is already running is
            // not started a second time.
            if (serviceConfig.isAutoStart() && !serviceConfig.getService().isRunning()) {
                startService(serviceConfig.getService());
            }
        }
    }

    /**
     * Returns the accepted SSO tickets service.
     * @return the accepted SSO tickets service
     */
    public AcceptedSsoTicketService getAcceptedSsoTicketsService() {
        return this.acceptedSsoTicketService;
    }

    /**
     * Initiate shutdown and wait for the shutdown to be completed.
     */
    @BeforePluginDeactivation
    public void stopAndWait() {
        if (this.threadPool != null) {
            this.threadPool.stopAllThreads();
        }
        // Clearing the reference makes the next afterConfigActivation build and start a new pool.
        this.threadPool = null;
    }

    private Set<Service> configuredServices() {
        Set<Service> set = Sets.newIdentityHashSet();
        services.forEach(s -> set.add(s.getService()));
        return set;
    }

    /**
     * Register a task for execution (as soon as a thread is available).
     * @param task task to be executed.
     * @param taskName brief description of the task
     * @return true if executing the task was accepted, false if it was rejected
     */
    public boolean executeTask(StoppableTask task, String taskName) {
        // threadPool is null before the first activation and after stopAndWait. Calling this then
        // throws a NullPointerException, and so do the thread count getters below.
        return this.threadPool.executeTask(task, false, taskName);
    }

    public int getNumberOfThreads() {
        return this.threadPool.getNumberOfThreads();
    }

    public int getNumberOfSleepingThreads() {
        return this.threadPool.getNumberOfSleepingThreads();
    }

    public int getNumberOfWorkingThreads() {
        return this.threadPool.getNumberOfWorkingThreads();
    }

    /**
     * Starts the given service. This method returns immediately.
     * @param service service to start
     */
    public void startService(Service service) {
        Objects.requireNonNull(service, "service null");
        Thread t = new Thread(service);
        // As a daemon thread, a service never keeps the JVM alive on its own.
        t.setDaemon(true);
        t.setName(service.getThreadName());
        synchronized (threadsByService) {
            // This replaces the null placeholder, or a previous thread of the same service. The
            // thread is started outside the lock.
            threadsByService.put(service, t);
        }
        t.start();
    }

    /**
     * Stops the given service. This method blocks until the service has responded,
     * but at most the given maximum wait time.
     * @param service service to stop
     * @param maxWaitMillis limit the time to wait for the service's termination
     */
    public void stopService(Service service, long maxWaitMillis) {
        requestServiceStop(service);
        waitForServiceStopped(service, maxWaitMillis);
    }

    private void requestServiceStop(Service service) {
        // A service that is not running gets no stop request, no interrupt and no log line.
        if (!service.isRunning()) {
            return;
        }

        LOG.info(LogTypes.SERVER_INFO_SYS, "Stopping service " + service.getName());

        Thread t;
        synchronized (threadsByService) {
            t = threadsByService.get(service);
        }
        // pleaseStop() is called before interrupt(), so a service that is woken from a blocking
        // call can already see that it is stopping.
        service.pleaseStop();

        if (t != null) {
            t.interrupt();
        }
    }

    private void waitForServiceStopped(Service service, long maxWaitMillis) {
        // The do-while checks at least once, even when maxWaitMillis is 0. With 1000 ms and 50 ms
        // steps, there are about 21 checks, and the total wait can exceed the limit by up to one
        // interval (about 1050 ms).
        long now = System.currentTimeMillis();
        long checkInterval = 50L; // milliseconds
        do {
            if (!service.isRunning()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Service " + service.getName() + " has stopped after about " +
                            (System.currentTimeMillis() - now) + "ms.");
                }
                return;
            }
            ThreadUtils.sleepInterruptibly(checkInterval, TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() - now <= maxWaitMillis);
        // A service that is still running after the wait is only logged at debug level. It stays
        // registered, and no exception is thrown.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Service " + service.getName() + " is still running after waiting for " + maxWaitMillis + "ms.");
        }
    }

    /**
     * Stops all started services. This method blocks until all services have responded,
     * but at most the given maximum wait time <em>per service</em>.
     * @param maxWaitMillisPerService upper limit in milliseconds for each service to wait for the service's termination
     */
    public void stopAllServices(long maxWaitMillisPerService) {
        synchronized (threadsByService) {
            // keySet() is a live view. Iterating it under the lock prevents concurrent
            // modification, and services remain registered after they stop.
            Set<Service> servicesToStop = threadsByService.keySet();
            // Every service is asked to stop before any wait begins, so they shut down in
            // parallel. In the worst case the total wait is the number of services times
            // maxWaitMillisPerService.
            servicesToStop.forEach(this::requestServiceStop);
            servicesToStop.forEach(s -> waitForServiceStopped(s, maxWaitMillisPerService));
        }
    }

    /**
     * @return array of configured services
     */
    public Service[] getServices() {
        synchronized (threadsByService) {
            // The copy is made under the lock, so callers get a snapshot that does not change when
            // services are added or removed later.
            return threadsByService.keySet().toArray(new Service[0]);
        }
    }

    /**
     * Returns the session idle timeout.
     * @return the session idle timeout
     */
    public Duration getSessionTimeout() {
        // The value is in minutes, for example 30 gives PT30M. A builder call that omits
        // sessionTimeout passes 0, which gives a zero duration.
        return Duration.ofMinutes(sessionTimeout);
    }

    /**
     * Return the service container shared secret
     * @return the service container secret
     */
    public String getServiceContainerSharedSecret() {
        return this.serviceContainerSharedSecret;
    }

    @VisibleForTesting
    public void setSharedSecret(String aServiceContainerSharedSecret) {
        this.serviceContainerSharedSecret = aServiceContainerSharedSecret;
    }

    /**
     * Removes all configured services. For testing only.
     */
    @VisibleForTesting
    public void removeAllServices() {
        // This neither takes the lock on threadsByService nor stops running service threads.
        threadsByService.clear();
    }

    public long getServerUptimeMillis() {
        // This is based on wall-clock time, so the value shifts if the system clock is changed.
        return System.currentTimeMillis() - serverStartTime;
    }

    public long getServerStartTime() {
        return serverStartTime;
    }
}
