/*
 * Implements the SSI service contract against a remote REST API that issues verifiable credentials
 * and verifies shared proofs, turning schema names from step configuration into remote IDs.
 * Issuance and proof-request setup each run a fixed chain of HTTP calls, where each step needs the
 * ID returned by the one before, and any missing result ends the chain with an empty Optional. The
 * polling methods fetch the remote state and map it to pending, failed or success. An accepted
 * proof is then checked against the requested attributes, schemas and trusted issuers before its
 * values are returned. Every call goes through one helper that retries once on HTTP 401 with a
 * request built for refreshed authentication, logs failures, and parses JSON bodies with Jackson.
 */
package com.taldezo.iam.ssi.infrastructure.service.procivis;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpResponse;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.ssi.application.configuration.procivis.ProcivisCoreSsiServiceConfig;
import com.taldezo.iam.ssi.application.configuration.procivis.ProcivisDeskSsiServiceConfig;
import com.taldezo.iam.ssi.domain.model.SsiIssuanceSession;
import com.taldezo.iam.ssi.domain.model.SsiPollingStatus;
import com.taldezo.iam.ssi.domain.model.SsiVerificationSession;
import com.taldezo.iam.ssi.domain.model.SsiVerifiedData;
import com.taldezo.iam.ssi.domain.model.procivis.Sessions;
import com.taldezo.iam.ssi.domain.model.step.CredentialSchema;
import com.taldezo.iam.ssi.domain.model.step.IssuerId;
import com.taldezo.iam.ssi.domain.model.step.ProofRequestParameters;
import com.taldezo.iam.ssi.domain.model.step.SsiAttributeSettings;
import com.taldezo.iam.ssi.domain.model.step.SsiClaimSettings;
import com.taldezo.iam.ssi.domain.service.SsiService;
import com.taldezo.iam.ssi.domain.service.procivis.ProcivisSsiServiceSettings;
import com.taldezo.iam.ssi.infrastructure.rest.ProcivisRequestFactory;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.request.CredentialClaim;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response.CreateData;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response.CredentialData;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response.CredentialIssuanceData;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response.CredentialSchemaData;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response.DidItem;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response.ListCredentialSchemaData;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response.ListDidData;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response.ListProofRequestData;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response.ProofSchemaData;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.response.ShareProofRequestData;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.Strings;

/**
 * SSI service to interact with the Procivis API.
 */
@LogicForConfig({ProcivisDeskSsiServiceConfig.class, ProcivisCoreSsiServiceConfig.class})
public final class ProcivisSsiService implements SsiService {

    // Creates a fresh NoResultException without a message for each orElseThrow in the step chains;
    // the catch block of each chain turns it into an empty result.
    private static final Supplier<NoResultException> NO_RESULT = NoResultException::new;
    // HTTP status that triggers the single retry in executeRequestAndEvaluateResponse.
    private static final int UNAUTHORIZED = 401;
    // Settings, client and request factory are held as providers and resolved with get() at each
    // use, so every request uses whatever instance the provider yields at that moment.
    private final Provider<ProcivisSsiServiceSettings> settings;
    private final Provider<HttpClient> client;
    private final Provider<ProcivisRequestFactory> requestFactory;
    private final ELogger logger;
    private final ObjectMapper objectMapper;
    // Supplies the current principal; read only by logIfUserPresent to send failure messages to
    // the helpdesk log when the user is known.
    private final Provider<PrincipalInfo> user;
    private final HelpdeskLogger helpdeskLogger;

    // Injection entry point; obtains the logger for this class from the factory and delegates to
    // the package-private constructor, which tests call with their own logger.
    @Inject
    public ProcivisSsiService(
            Provider<ProcivisSsiServiceSettings> settings,
            Provider<HttpClient> client,
            Provider<ProcivisRequestFactory> requestFactory,
            Provider<PrincipalInfo> user,
            HelpdeskLogger helpdeskLogger) {

        this(settings,
             client,
             requestFactory,
             ELoggerFactory.getLogger(ProcivisSsiService.class),
             user,
             helpdeskLogger);
    }

    // Stores the dependencies as given and creates one ObjectMapper per service instance, used for
    // every response body parsed by toResponseBodyObject.
    @VisibleForTesting
    ProcivisSsiService(
            Provider<ProcivisSsiServiceSettings> settings,
            Provider<HttpClient> client,
            Provider<ProcivisRequestFactory> requestFactory,
            ELogger logger,
            Provider<PrincipalInfo> user,
            HelpdeskLogger helpDeskLogger) {
        this.settings = settings;
        this.client = client;
        this.requestFactory = requestFactory;
        this.logger = logger;
        this.objectMapper = new ObjectMapper();
        this.user = user;
        this.helpdeskLogger = helpDeskLogger;
    }

    // Builds the fallback passed to Optional.or: it logs the message at info level and yields
    // empty. The wildcard return type matches what Optional.or accepts. The message supplier is
    // evaluated only when the preceding Optional was empty, so successful lookups format nothing.
    private Supplier<Optional<? extends String>> loggingEmptySupplier(Supplier<String> errorMessage) {
        return () -> {
            logger.info(errorMessage.get());
            return Optional.empty();
        };
    }

    // Pairs a requested attribute with the value of the first shared claim whose path equals the
    // attribute name, compared case-sensitively. The search covers all proof inputs regardless of
    // schema. The value is empty when no path matches, and also when the matching claim's value is
    // null, because Optional.map turns a null result into empty; callers treat both cases as not
    // shared.
    private static Map.Entry<SsiAttributeSettings, Optional<String>> findValueForAttribute(
            SsiAttributeSettings attr, ListProofRequestData proofData) {
        return Map.entry(attr,
                         Arrays.stream(proofData.getProofInputs())
                                        .map(ListProofRequestData.ProofInputItem::getClaims)
                                        .flatMap(Arrays::stream)
                                        .filter(receivedClaim -> Strings.CS.equals(receivedClaim.getPath(), attr.name()))
                                        .findFirst()
                                        .map(ListProofRequestData.ProofInputItem.ProofClaimData::getValue));
    }

    // Runs four dependent calls in order: look up the proof schema ID by name, find the single DID
    // configured as issuer/verifier, create a proof request from both, then share it to obtain a
    // URL. Any step yielding empty throws NoResultException and stops the chain before the later
    // calls are sent. The returned session keeps the proof request ID and the shared URL.
    @Override
    public Optional<SsiVerificationSession> initiateProofRequest(ProofRequestParameters parameters) {

        try {
            String proofSchemaName = parameters.proofSchema().name();

            // retrieve proof schema ID
            String proofSchemaId = retrieveProofSchemaIdOrLogError(proofSchemaName)
                    .orElseThrow(NO_RESULT);

            // retrieve DID ID
            String didId = retrieveDidIdOrLogError()
                    .orElseThrow(NO_RESULT);

            // create proof request
            String proofRequestId = createProofRequestOrLogError(proofSchemaId, parameters.proofSchema().name(), didId)
                    .orElseThrow(NO_RESULT);

            // share proof request
            String url = shareProofRequestOrLogError(proofRequestId, proofSchemaName)
                    .orElseThrow(NO_RESULT);

            return Optional.of(new Sessions.ProcivisVerificationSession(proofRequestId, url));

        } catch (NoResultException | RuntimeException e) {
            // NoResultException carries no message, so this log line ends after the fixed text;
            // the step that produced the empty result has already logged the specific reason.
            // RuntimeExceptions from the chain are also turned into an empty result instead of
            // propagating.
            logger.info("Could not initiate proof request. " + Optional.ofNullable(e.getMessage()).orElse(""));
            return Optional.empty();
        }
    }

    // Fetches the proof request once and maps its state: created, pending and requested mean keep
    // polling, error and rejected mean failed, and accepted leads to validation of the shared
    // data. The Result holds verified data on success and a polling status otherwise, so PENDING
    // is returned through the failure side.
    @Override
    public Result<SsiVerifiedData, SsiPollingStatus> pollProofStatus(SsiVerificationSession session,
                                                                     ProofRequestParameters parameters) {

        Optional<ListProofRequestData> proofRequest =
                executeRequestAndEvaluateResponse(requestFactory.get().retrieveProofRequestFor(session.proofRequestId(), false),
                                                  () -> requestFactory.get().retrieveProofRequestFor(session.proofRequestId(), true),
                                                  response -> toResponseBodyObject(response.body(), ListProofRequestData.class),
                                                  () -> "Failed to poll status of proof request with ID %s".formatted(LogUtil.quote(session.proofRequestId())));

        // Empty covers request exceptions, non-success statuses and unreadable bodies; the helper
        // has already logged the first two.
        if (proofRequest.isEmpty()) {
            return Result.failure(SsiPollingStatus.FAILED);
        }

        // The switch expression has no default, so it must cover every state constant; adding a
        // state to the enum requires a new case here.
        return switch (proofRequest.get().getState()) {
            case CREATED, PENDING, REQUESTED -> Result.failure(SsiPollingStatus.PENDING);
            case ERROR, REJECTED -> {
                logger.error(LogTypes.WEB_SERVICE, "Proof request failed with status: %s".formatted(proofRequest.get()
                                                                                                                   .getState()));
                yield Result.failure(SsiPollingStatus.FAILED);
            }
            // Only the accepted state leads to attribute and issuer validation, and that
            // validation can still end in FAILED.
            case ACCEPTED -> getSsiVerifiedData(parameters, proofRequest.get());
        };
    }

    // Issues a credential in six dependent steps: resolve the schema ID by name, fetch the
    // schema's claim definitions, match the configured attribute map against them, find the issuer
    // DID, create the credential with those claims, and request issuance to get a URL. Attributes
    // are validated before the DID lookup and the creation call, so a mismatched mapping stops
    // before anything is created remotely.
    @Override
    public Optional<SsiIssuanceSession> issueCredential(CredentialSchema credentialSchema,
                                                        Map<String, String> credentialAttributes) {

        try {
            String credentialSchemaName = credentialSchema.name();

            // retrieve credential schema ID
            String credentialSchemaId = retrieveCredentialSchemaIdOrLogError(credentialSchemaName)
                    .orElseThrow(NO_RESULT);

            // retrieve credential schema data
            CredentialSchemaData credentialSchemaData =
                    retrieveCredentialSchemaDataOrLogError(credentialSchemaId, credentialSchema)
                            .orElseThrow(NO_RESULT);

            // get credential claims
            List<CredentialClaim> claims = extractCredentialClaims(credentialSchemaData, credentialAttributes)
                    .orElseThrow(NO_RESULT);

            // retrieve DID ID
            String didId = retrieveDidIdOrLogError()
                    .orElseThrow(NO_RESULT);

            // create credential
            String credentialId = createCredentialOrLogError(credentialSchemaId, didId, claims, credentialSchema)
                    .orElseThrow(NO_RESULT);

            // issue credential
            return issueCredential(credentialId, credentialSchemaName)
                    .map(urlForQrCode -> new Sessions.ProcivisIssuanceSession(credentialId, urlForQrCode));

        } catch (NoResultException | RuntimeException e) {
            // Same handling as in initiateProofRequest: the step that returned empty has already
            // logged why.
            logger.info("Could not issue credential. " + Optional.ofNullable(e.getMessage()).orElse(""));
            return Optional.empty();
        }
    }

    // Maps the credential's remote state to a polling status: created, pending and offered keep
    // polling, accepted is success, and error, rejected, suspended or revoked end as failed.
    // Failure states are written to the error log and, for a known user, to the helpdesk log. A
    // failed request or an unreadable body is reported as FAILED without a state.
    @Override
    public SsiPollingStatus pollIssuanceStatus(SsiIssuanceSession session) {

        // Formatted once here because the supplier passed below only returns this string.
        String errorMessage = "Failed to poll status of credential issuance with ID %s".formatted(LogUtil.quote(
                session.credentialId()));
        Optional<CredentialData> credential =
                executeRequestAndEvaluateResponse(requestFactory.get()
                                                          .retrieveCredentialRequestFor(session.credentialId(), false),
                                                  () -> requestFactory.get()
                                                          .retrieveCredentialRequestFor(session.credentialId(), true),
                                                  response -> toResponseBodyObject(response.body(), CredentialData.class),
                                                  () -> errorMessage);

        if (credential.isEmpty()) {
            return SsiPollingStatus.FAILED;
        }

        return switch (credential.get().getState()) {
            case CREATED, PENDING, OFFERED -> SsiPollingStatus.PENDING;
            case ERROR, REJECTED, SUSPENDED, REVOKED -> {
                String message = "Credential issuance failed with status: %s".formatted(credential.get().getState());
                logger.error(LogTypes.WEB_SERVICE, message);
                logIfUserPresent(message);
                yield SsiPollingStatus.FAILED;
            }
            case ACCEPTED -> SsiPollingStatus.SUCCESS;
        };
    }

    // Lists proof schemas through the request factory using the schema name, then picks the exact
    // match. The same message supplier serves both the HTTP error path and the no-match path.
    private Optional<String> retrieveProofSchemaIdOrLogError(String proofSchemaName) {

        Supplier<String> errorMessage = () -> "Failed to retrieve proof schema for schema name %s".formatted(LogUtil.quote(
                proofSchemaName));
        return executeRequestAndEvaluateResponse(requestFactory.get().listProofSchemasRequestFor(proofSchemaName, false),
                                                 () -> requestFactory.get().listProofSchemasRequestFor(proofSchemaName, true),
                                                 response -> extractProofSchemaId(response, errorMessage, proofSchemaName),
                                                 errorMessage);
    }

    // Parses the list body and returns the ID of the first entry whose name equals the requested
    // name exactly; entries with other names are skipped. An unparsable body and a list without an
    // exact match both end in the logged empty fallback.
    private Optional<String> extractProofSchemaId(HttpResponse response,
                                                  Supplier<String> errorMessage,
                                                  String proofSchemaName) {

        return toResponseBodyObject(response.body(), ProofSchemaData.class)
                .map(ProofSchemaData::getValues)
                .stream()
                .flatMap(Arrays::stream)
                .filter(data -> proofSchemaName.equals(data.getName()))
                .findFirst()
                .map(ProofSchemaData.ProofSchemaValueData::getId)
                .or(loggingEmptySupplier(errorMessage));
    }

    // Reads the configured issuer/verifier DID from the settings provider for the first request,
    // the retry request and the message alike, so all three use the provider's current value.
    private Optional<String> retrieveDidIdOrLogError() {

        Supplier<String> errorMessage = () -> "Failed to retrieve DID information for DID %s".formatted(
                LogUtil.quote(settings.get().issuerVerifierDid()));
        return executeRequestAndEvaluateResponse(requestFactory.get()
                                                         .listDidsRequestFor(settings.get().issuerVerifierDid(), false),
                                                 () -> requestFactory.get()
                                                         .listDidsRequestFor(settings.get().issuerVerifierDid(), true),
                                                 response -> extractDidId(response, errorMessage),
                                                 errorMessage);
    }

    // Accepts the listing only when it holds exactly one DID. Zero entries, or two or more, are
    // treated as not found and logged, so an ambiguous listing never selects a DID.
    private Optional<String> extractDidId(HttpResponse response, Supplier<String> errorMessage) {
        return toResponseBodyObject(response.body(), ListDidData.class)
                .map(ListDidData::getValues)
                .filter(values -> values.length == 1)
                .map(values -> values[0])
                .map(DidItem::getId)
                .or(loggingEmptySupplier(errorMessage));
    }

    // Creates a proof request for the schema and DID with the configured verification protocol and
    // returns the new request's ID from the creation response. The schema name is used only in the
    // error message.
    private Optional<String> createProofRequestOrLogError(String proofSchemaId,
                                                          String proofSchemaName,
                                                          String didId) {

        return executeRequestAndEvaluateResponse(requestFactory.get()
                                                         .createProofRequestFor(proofSchemaId,
                                                                                didId,
                                                                                settings.get().verificationProtocol(),
                                                                                false),
                                                 () -> requestFactory.get()
                                                         .createProofRequestFor(proofSchemaId,
                                                                                didId,
                                                                                settings.get().verificationProtocol(),
                                                                                true),
                                                 response -> toResponseBodyObject(response.body(),
                                                                                  CreateData.class).map(CreateData::getId),
                                                 () -> "Failed to create proof request for proof schema %s (ID=%s) and DID %s (ID=%s)".formatted(
                                                         LogUtil.quote(proofSchemaName),
                                                         LogUtil.quote(proofSchemaId),
                                                         LogUtil.quote(settings.get().issuerVerifierDid()),
                                                         LogUtil.quote(didId)));
    }

    // Shares the created proof request and returns the URL from the response; the original and the
    // retry request target the same request ID.
    private Optional<String> shareProofRequestOrLogError(String proofRequestId,
                                                         String proofSchemaName) {

        return executeRequestAndEvaluateResponse(requestFactory.get().shareProofRequestFor(proofRequestId, false),
                                                 () -> requestFactory.get().shareProofRequestFor(proofRequestId, true),
                                                 response -> toResponseBodyObject(response.body(),
                                                                                  ShareProofRequestData.class).map(ShareProofRequestData::getUrl),
                                                 () -> "Failed to share proof request with ID %s for proof schema %s and DID %s".formatted(
                                                         LogUtil.quote(proofRequestId),
                                                         LogUtil.quote(proofSchemaName),
                                                         LogUtil.quote(settings.get().issuerVerifierDid())));
    }

    // Validates an accepted proof in three passes. First, every requested attribute of every claim
    // setting must have a non-null value somewhere in the proof inputs; otherwise the missing
    // names are logged and FAILED is returned. Second, each claim setting needs at least one proof
    // input of its schema that contains all its attribute paths and comes from a trusted issuer.
    // Only then are the values collected into the verified data, keyed by attribute setting.
    private Result<SsiVerifiedData, SsiPollingStatus> getSsiVerifiedData(ProofRequestParameters parameters,
                                                                         ListProofRequestData proofRequest) {

        List<Map.Entry<SsiAttributeSettings, Optional<String>>> receivedValues = parameters.claims().stream()
                .map(SsiClaimSettings::requestedAttributes)
                .flatMap(Collection::stream)
                .map(attr -> findValueForAttribute(attr, proofRequest))
                .toList();

        // Example: with name and age requested but only name shared, this list holds the age
        // setting and the check below returns FAILED.
        List<SsiAttributeSettings> attributesWithoutValues = receivedValues.stream()
                .filter(entry -> entry.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .toList();

        if (!attributesWithoutValues.isEmpty()) {

            String attributes = attributesWithoutValues.stream()
                    .map(SsiAttributeSettings::name)
                    .map(LogUtil::quote)
                    .collect(Collectors.joining(", "));

            String message = "User did not share the requested attributes or they do not exist in the schema: " +
                             attributes;
            logger.info(message);
            logIfUserPresent(message);

            return Result.failure(SsiPollingStatus.FAILED);
        }

        // Per schema name, the attribute names requested by all settings for that schema; used to
        // flag extra attributes a matched proof input carried.
        Map<String, List<String>> knownAttributeNames = collectKnownAttributeNames(parameters);
        // A claim setting ends up in this list when no proof input matches its schema and
        // attributes, or when none of the matching inputs comes from a trusted issuer; any entry
        // fails the whole verification.
        List<SsiClaimSettings> unmatchedClaimSettings = parameters.claims().stream()
                .map(claimSetting -> {

                    List<ListProofRequestData.ProofInputItem> proofInputsWithMatchingSchemaAndAttributes =
                            findMatchingProofInputs(proofRequest, claimSetting, knownAttributeNames.get(claimSetting.schemaName()));

                    if (proofInputsWithMatchingSchemaAndAttributes.isEmpty()) {

                        logger.info("No proof input item matched the claim settings %s".formatted(claimSetting));
                        return Optional.of(claimSetting);
                    }

                    return findSettingWithTrustedIssuerViolation(claimSetting, proofInputsWithMatchingSchemaAndAttributes);
                })
                .flatMap(Optional::stream)
                .toList();

        // Each unmatched setting was already logged inside the mapping above, so only the status
        // is returned here.
        if (!unmatchedClaimSettings.isEmpty()) {
            return Result.failure(SsiPollingStatus.FAILED);
        }

        // HashSet.add returns false for a setting seen before, so every repeat after the first is
        // logged; this pass only logs and leaves receivedValues unchanged.
        Set<SsiAttributeSettings> settings = new HashSet<>();
        receivedValues.stream()
                .map(Map.Entry::getKey)
                .filter(setting -> !settings.add(setting))
                .forEach(setting -> logger.info(
                        "Found duplicate attribute setting (will be ignored): attribute name=%s, provider key=%s".formatted(
                                LogUtil.quote(setting.name()),
                                LogUtil.quote(setting.providerKey()))));

        // distinct() removes entries equal in both key and value, so a setting listed twice
        // collapses to one entry before toMap builds the map. orElseThrow cannot fail here,
        // because any empty value already returned FAILED above.
        return Result.result(new SsiVerifiedData(receivedValues.stream()
                                                         .distinct()
                                                         .collect(Collectors.toMap(Map.Entry::getKey,
                                                                                   v -> v.getValue().orElseThrow()))));
    }

    // Groups requested attribute names by schema name; settings that share a schema are merged by
    // concatenating their lists. Example: settings for schema A requesting [name] and [age] give A
    // -> [name, age]. A name requested twice appears twice, which only affects membership checks.
    private static Map<String, List<String>> collectKnownAttributeNames(ProofRequestParameters parameters) {
        return parameters.claims().stream()
                .map(claimSetting -> Map.entry(claimSetting.schemaName(),
                                               claimSetting.requestedAttributes()
                                                       .stream()
                                                       .map(SsiAttributeSettings::name)
                                                       .toList()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (l1, l2) -> Stream.concat(l1.stream(),
                                                                                                            l2.stream())
                        .toList()));
    }

    // Keeps proof inputs whose credential schema name equals the setting's schema and whose claim
    // paths include every requested attribute name; inputs with extra paths still match. For each
    // kept input, peek logs any non-null shared attribute that was not requested for that schema;
    // it runs because toList consumes the stream.
    private List<ListProofRequestData.ProofInputItem> findMatchingProofInputs(ListProofRequestData proofRequest,
                                                                              SsiClaimSettings claimSetting,
                                                                              List<String> knownAttributeNames) {

        return Arrays.stream(proofRequest.getProofInputs())
                .filter(item -> claimSetting.schemaName().equals(item.getCredentialSchema().getName()))
                .filter(item -> claimSetting.requestedAttributes()
                        .stream()
                        .map(SsiAttributeSettings::name)
                        .allMatch(Arrays.stream(item.getClaims())
                                          .map(ListProofRequestData.ProofInputItem.ProofClaimData::getPath)
                                          .toList()::contains))
                .peek(item -> findAndLogUnknownAttributes(item, knownAttributeNames))
                .toList();
    }

    // Warns once for each claim that carries a value and whose path is not among the attribute
    // names requested for the schema; claims without a value are skipped.
    private void findAndLogUnknownAttributes(ListProofRequestData.ProofInputItem proofInputItem,
                                             List<String> knownAttributeNames) {

        Arrays.stream(proofInputItem.getClaims())
                .filter(data -> Objects.nonNull(data.getValue()))
                .map(ListProofRequestData.ProofInputItem.ProofClaimData::getPath)
                .filter(attributeName -> knownAttributeNames.stream().noneMatch(attributeName::equals))
                .forEach(attribute -> logAttributeNotFound(attribute, proofInputItem.getCredentialSchema().getName()));
    }

    // Returns empty when at least one matching proof input comes from a trusted issuer, and
    // otherwise returns the setting itself so the caller counts it as unmatched. Mapping a found
    // item to an empty Optional makes it the passing case; orElseGet runs the logging and failure
    // branch only when no input qualifies.
    private Optional<SsiClaimSettings> findSettingWithTrustedIssuerViolation(
            SsiClaimSettings claimSetting,
            List<ListProofRequestData.ProofInputItem> proofInputsWithMatchingSchemaAndAttributes) {

        return proofInputsWithMatchingSchemaAndAttributes.stream()
                .filter(isIssuerTrusted(claimSetting))
                .findAny()
                .map(matchingProofItem -> Optional.<SsiClaimSettings>empty())
                .orElseGet(() -> {
                    // Attribute names and issuer IDs are sorted, so the message is the same
                    // whatever the configuration order.
                    logger.info(
                            "Trusted issuer validation failed for requested attributes %s of schema with name %s. Issuer must be one of %s".formatted(
                                    claimSetting.requestedAttributes().stream().map(SsiAttributeSettings::name).sorted().toList(),
                                    LogUtil.logSafeQuote(claimSetting.schemaName()),
                                    claimSetting.trustedIssuers().stream().map(IssuerId::id).sorted().toList()));
                    // The helpdesk message leaves out schema and issuer details, which go only to
                    // the technical log above.
                    logIfUserPresent("Trusted issuer validation failed during verification of proof request.");
                    return Optional.of(claimSetting);
                });
    }

    // An input is trusted when the setting lists no issuers, or when the credential's issuer DID
    // equals one of the listed issuer IDs exactly.
    private static Predicate<ListProofRequestData.ProofInputItem> isIssuerTrusted(SsiClaimSettings claimSetting) {
        // If no issuers are specified for a claim setting, we trust all issuers.
        return item -> claimSetting.trustedIssuers()
                .isEmpty() || claimSetting.trustedIssuers()
                .stream()
                .map(IssuerId::id)
                .anyMatch(item.getCredential().getIssuerDid().getDid()::equals);
    }

    // Logged as a configuration warning because the remote proof contained an attribute the step
    // does not request; both values pass through logSafeQuote.
    private void logAttributeNotFound(String path, String schemaName) {
        logger.warn(LogTypes.CONFIGURATION_ERROR,
                    "Procivis returned attribute %s from schema %s, which was not defined in the step configuration.".formatted(
                            LogUtil.logSafeQuote(path),
                            LogUtil.logSafeQuote(schemaName)));
    }

    // Resolves the credential schema ID by exact name in the same way as the proof schema lookup,
    // with one message supplier for HTTP failures and for no match.
    private Optional<String> retrieveCredentialSchemaIdOrLogError(String credentialSchemaName) {

        Supplier<String> errorMessage = () -> "Failed to retrieve credential schema for schema name %s".formatted(
                LogUtil.quote(credentialSchemaName));
        return executeRequestAndEvaluateResponse(requestFactory.get()
                                                         .listCredentialSchemasRequestFor(credentialSchemaName, false),
                                                 () -> requestFactory.get()
                                                         .listCredentialSchemasRequestFor(credentialSchemaName, true),
                                                 response -> extractCredentialSchemaId(response,
                                                                                       errorMessage,
                                                                                       credentialSchemaName),
                                                 errorMessage);
    }

    // Returns the ID of the first listed credential schema whose name equals the configured name
    // exactly; unparsable bodies and missing matches are logged through the empty fallback.
    private Optional<String> extractCredentialSchemaId(HttpResponse response,
                                                       Supplier<String> errorMessage,
                                                       String credentialSchemaName) {

        return toResponseBodyObject(response.body(), ListCredentialSchemaData.class)
                .map(ListCredentialSchemaData::getValues)
                .stream()
                .flatMap(Arrays::stream)
                .filter(data -> credentialSchemaName.equals(data.getName()))
                .findFirst()
                .map(ListCredentialSchemaData.CredentialSchemaItem::getId)
                .or(loggingEmptySupplier(errorMessage));
    }

    // Fetches the full schema by ID; its claim definitions drive the attribute check in
    // extractCredentialClaims.
    private Optional<CredentialSchemaData> retrieveCredentialSchemaDataOrLogError(String credentialSchemaId,
                                                                                  CredentialSchema credentialSchema) {

        return executeRequestAndEvaluateResponse(requestFactory.get()
                                                         .retrieveCredentialSchemaRequestFor(credentialSchemaId, false),
                                                 () -> requestFactory.get()
                                                         .retrieveCredentialSchemaRequestFor(credentialSchemaId, true),
                                                 response -> toResponseBodyObject(response.body(), CredentialSchemaData.class),
                                                 () -> "Failed to retrieve credential schema data for schema name %s".formatted(
                                                         LogUtil.quote(credentialSchema.name())));
    }

    // Checks that the configured attribute map covers the schema's claims one-to-one, first by
    // count and then by key set; on a mismatch it logs a configuration error and returns empty.
    // The claims are then built in schema order, each with the schema claim's ID and key and the
    // configured value for that key.
    private Optional<List<CredentialClaim>> extractCredentialClaims(CredentialSchemaData credentialSchema,
                                                                    Map<String, String> attributes) {

        CredentialSchemaData.CredentialClaimData[] claims = credentialSchema.getClaims();
        int numberOfClaims = claims.length;

        // Example: schema claims {name, birthDate} against attributes {name} fail here, reported
        // as defined 1, schema contains 2.
        if (attributes.size() != numberOfClaims) {
            logger.error(LogTypes.CONFIGURATION_ERROR,
                         "Invalid number of SSI attribute mappings specified for credential schema %s. Defined %d, but schema contains %d.".formatted(
                                 LogUtil.quote(credentialSchema.getName()),
                                 attributes.size(),
                                 numberOfClaims));
            return Optional.empty();
        }

        Set<String> attributeKeys = attributes.keySet();
        Set<String> claimKeys = Arrays.stream(claims)
                .map(CredentialSchemaData.CredentialClaimData::getKey)
                .collect(Collectors.toSet());

        // Example: attributes {name, age} against schema keys {name, birthDate} pass the count
        // check but differ here, and [age] is reported. If the schema repeats a key, the set is
        // smaller than the array, so this check fails even when the counts matched.
        if (!attributeKeys.equals(claimKeys)) {

            List<String> unmatchedAttributeKeys = attributeKeys.stream()
                    .filter(Predicate.not(claimKeys::contains)).toList();

            logger.error(LogTypes.CONFIGURATION_ERROR,
                         "Specified SSI attribute mapping names %s do not correspond to the credential schema attribute keys.".formatted(
                                 LogUtil.quote(unmatchedAttributeKeys)));
            return Optional.empty();
        }

        return Optional.of(Arrays.stream(claims)
                                   .map(claim -> new CredentialClaim(claim.getId(), claim.getKey(), attributes.get(claim.getKey())))
                                   .toList());
    }

    // Creates the credential from schema ID, DID and claims with the configured issuance protocol,
    // and returns the created credential's ID. The claims array is built again for the retry
    // request.
    private Optional<String> createCredentialOrLogError(String credentialSchemaId,
                                                        String didId,
                                                        List<CredentialClaim> claims,
                                                        CredentialSchema credentialSchema) {

        return executeRequestAndEvaluateResponse(requestFactory.get()
                                                         .createCredentialRequestFor(credentialSchemaId,
                                                                                     didId,
                                                                                     claims.toArray(CredentialClaim[]::new),
                                                                                     settings.get().issuanceProtocol(),
                                                                                     false),
                                                 () -> requestFactory.get()
                                                         .createCredentialRequestFor(credentialSchemaId,
                                                                                     didId,
                                                                                     claims.toArray(CredentialClaim[]::new),
                                                                                     settings.get().issuanceProtocol(),
                                                                                     true),
                                                 response -> toResponseBodyObject(response.body(), CreateData.class).map(CreateData::getId),
                                                 () -> "Failed to create credential for credential schema %s, check the data types of the attributes in the credential schema vs. the configured attributes".formatted(
                                                         LogUtil.quote(credentialSchema.name())));
    }

    // Requests issuance of a credential that was already created and returns the URL from the
    // response. The public issueCredential calls this only after it has resolved all inputs.
    private Optional<String> issueCredential(String credentialId, String credentialSchemaName) {

        return executeRequestAndEvaluateResponse(requestFactory.get().issueCredentialRequestFor(credentialId, false),
                                                 () -> requestFactory.get().issueCredentialRequestFor(credentialId, true),
                                                 response -> toResponseBodyObject(response.body(),
                                                                                  CredentialIssuanceData.class).map(CredentialIssuanceData::getUrl),
                                                 () -> "Failed to issue credential for credential schema %s".formatted(LogUtil.quote(
                                                         credentialSchemaName)));
    }

    // Central request path: sends the request and, on a 401 response, sends one replacement built
    // by the fallback supplier, which is invoked only in that case. Execution exceptions are
    // logged as fatal and non-success statuses go through logOnErrorResponse; both return empty.
    // Only a successful response reaches evaluateResponse.
    private <T> Optional<T> executeRequestAndEvaluateResponse(HttpRequest request,
                                                              Supplier<HttpRequest> fallbackRequestSupplier,
                                                              Function<HttpResponse, Optional<T>> evaluateResponse,
                                                              Supplier<String> errorMessage) {
        logger.debug("Sending request to: " + request.uri().getStringValue());
        Result<HttpResponse, Exception> response = executeRequest(request);
        if (response.isFailure()) {
            logFatalOnExecutionError(errorMessage.get(), request, response.getFailure());
            return Optional.empty();
        }
        // Only the first response is checked for 401, so each call sends at most two requests and
        // a second 401 is handled like any other non-success status.
        if (response.get().status() == UNAUTHORIZED) {
            logger.debug(String.format("Request to %s was not authorized. Retrying with refreshed authentication... ",
                                       request.uri().getStringValue()));
            response = executeRequest(fallbackRequestSupplier.get());
        }
        // Checked again because the retry may have replaced the successful first result with a
        // failed one.
        if (response.isFailure()) {
            logFatalOnExecutionError(errorMessage.get(), request, response.getFailure());
            return Optional.empty();
        }
        if (!response.get().hasSuccessStatus()) {
            logOnErrorResponse(errorMessage.get(), response.get());
            return Optional.empty();
        }
        // evaluateResponse can still return empty, for example for an unparsable body. The extract
        // helpers log that case themselves; callers that only parse get empty with no
        // step-specific log.
        return evaluateResponse.apply(response.get());
    }

    // Wraps the client call so any exception becomes a failure Result instead of propagating into
    // the step chains.
    private Result<HttpResponse, Exception> executeRequest(HttpRequest request) {
        try {
            return Result.result(client.get().execute(request));
        } catch (Exception e) {
            return Result.failure(e);
        }
    }

    // Parses the body into the requested type with the shared ObjectMapper. A JSON processing
    // error gives empty, and a body that parses to null also gives empty through ofNullable.
    private <T> Optional<T> toResponseBodyObject(String responseBody, Class<T> proofSchemaDataClass) {

        try {
            return Optional.ofNullable(objectMapper.readValue(responseBody, proofSchemaDataClass));
        } catch (JsonProcessingException e) {
            return Optional.empty();
        }
    }

    // Logs at fatal level with the underlying exception attached, appending the quoted request URI
    // to the step message.
    private void logFatalOnExecutionError(String message, HttpRequest request, Exception failure) {
        logger.fatal(LogTypes.WEB_SERVICE,
                     "%s, could not execute request to: %s".formatted(message,
                                                                      LogUtil.quote(request.uri().getStringValue())),
                     failure);
    }

    // Body and status go to the debug log only. The error log gets the step message and status:
    // fatal level for 5xx statuses, error level for everything else, such as 4xx.
    private void logOnErrorResponse(String message, HttpResponse response) {
        logger.debug("Received response with status code %s and body %s".formatted(response.status(),
                                                                                   LogUtil.quote(response.body())));
        if (response.status() >= 500) {
            logger.fatal(LogTypes.WEB_SERVICE, "%s. Status: %s".formatted(message, response.status()));
        } else {
            logger.error(LogTypes.WEB_SERVICE, "%s. Status: %s".formatted(message, response.status()));
        }
    }

    // Writes to the helpdesk log only when the current principal has a known identity, keyed by
    // its ID; otherwise the message is dropped.
    private void logIfUserPresent(String message) {
        user.get().getKnownIdentity().map(UserIdentity::id).ifPresent(userId -> helpdeskLogger.log(userId, message));
    }

    // Entry point of the builder. The builder passes its fields to the package-private
    // constructor, so dependencies left unset reach it as null.
    @SuppressFBWarnings(justification = "generated code")
    public static ProcivisSsiServiceBuilder builder() {
        return new ProcivisSsiServiceBuilder();
    }

    // Mutable holder for the six constructor arguments; each setter stores its value and returns
    // the builder for chaining.
    @SuppressFBWarnings(justification = "generated code")
    public static class ProcivisSsiServiceBuilder {
        @SuppressFBWarnings(justification = "generated code")
        private Provider<ProcivisSsiServiceSettings> settings;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<HttpClient> client;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<ProcivisRequestFactory> requestFactory;
        @SuppressFBWarnings(justification = "generated code")
        private ELogger logger;
        @SuppressFBWarnings(justification = "generated code")
        private Provider<PrincipalInfo> user;
        @SuppressFBWarnings(justification = "generated code")
        private HelpdeskLogger helpDeskLogger;

        @SuppressFBWarnings(justification = "generated code")
        ProcivisSsiServiceBuilder() {
        }


        @SuppressFBWarnings(justification = "generated code")
        public ProcivisSsiServiceBuilder settings(Provider<ProcivisSsiServiceSettings> settings) {
            this.settings = settings;
            return this;
        }


        @SuppressFBWarnings(justification = "generated code")
        public ProcivisSsiServiceBuilder client(Provider<HttpClient> client) {
            this.client = client;
            return this;
        }


        @SuppressFBWarnings(justification = "generated code")
        public ProcivisSsiServiceBuilder requestFactory(Provider<ProcivisRequestFactory> requestFactory) {
            this.requestFactory = requestFactory;
            return this;
        }


        @SuppressFBWarnings(justification = "generated code")
        public ProcivisSsiServiceBuilder logger(ELogger logger) {
            this.logger = logger;
            return this;
        }


        @SuppressFBWarnings(justification = "generated code")
        public ProcivisSsiServiceBuilder user(Provider<PrincipalInfo> user) {
            this.user = user;
            return this;
        }


        @SuppressFBWarnings(justification = "generated code")
        public ProcivisSsiServiceBuilder helpDeskLogger(HelpdeskLogger helpDeskLogger) {
            this.helpDeskLogger = helpDeskLogger;
            return this;
        }

        /**
         * Creates a new service from the current field values on each call, and the builder stays
         * usable afterwards.
         */
        @SuppressFBWarnings(justification = "generated code")
        public ProcivisSsiService build() {
            return new ProcivisSsiService(this.settings, this.client, this.requestFactory, this.logger, this.user,
                                          this.helpDeskLogger);
        }

        /**
         * Includes every field, each rendered through its own toString.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "ProcivisSsiService.ProcivisSsiServiceBuilder(settings=" + this.settings + ", client=" + this.client + ", requestFactory=" + this.requestFactory + ", logger=" + this.logger + ", user=" + this.user + ", helpDeskLogger=" + this.helpDeskLogger + ")";
        }
    }

    // Checked exception without a message, thrown by orElseThrow to leave a step chain early. It
    // never escapes the public methods, because each chain catches it.
    private static class NoResultException extends Exception{
    }
}
