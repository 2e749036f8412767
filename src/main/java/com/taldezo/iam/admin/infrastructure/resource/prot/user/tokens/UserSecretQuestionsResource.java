/*
 * Exposes the administrative REST endpoints under /users/{userId}/secret-questions for one user's
 * secret questions: listing answered questions, reading and switching the feature's enabled state,
 * deleting answers, counting missing answers, lifting a block on a question and checking a
 * submitted answer. Each handler first turns the raw path segment into a UserId through the
 * resolver, and then calls SecretQuestionsAdminService with that id's string value. Most handlers
 * stop early with a 501 response from secretQuestionsDisabled when the feature is off for the
 * user. Successful reads come back as JSON:API documents, and writes come back as 204. Changes and
 * failed attempts are recorded through the helpdesk logger. The service, the resolver and the URI
 * info are fetched from their Providers at each use, so the resource keeps no reference to any
 * particular instance between calls.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.application.service.token.secretquestions.SecretQuestionsAdminService;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.SecretQuestionAnswersMissingDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens.SecretQuestionDataCollectionDocument;
import com.taldezo.iam.admin.infrastructure.service.user.UserIdResolver;
import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.VerifySecretQuestionAnswerRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.SecretQuestionAnswersMissingData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.SecretQuestionData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestion;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionAnswer;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.List;

import ma.glasnost.orika.MapperFacade;

/**
 * REST resource for the secret questions feature.
 */
@Path("/users/{userId}/secret-questions")
public class UserSecretQuestionsResource {

    /**
     * Read only through getService, which calls get() on each use, so one request may look up the
     * service several times: for example, deleteAllAnswers does so once per answered question.
     */
    private final Provider<SecretQuestionsAdminService> secretQuestionsServiceProvider;

    /**
     * Orika mapper, used only when listing answered questions, to turn each domain SecretQuestion
     * into the SecretQuestionData transfer object.
     */
    private final MapperFacade mapper;

    /**
     * Request-dependent URI information, needed only to build the self link of the missing-answers
     * document.
     */
    private final Provider<ExternalUriInfo> uriInfo;

    /**
     * Receives one audit line per handled action. The messages carry ${authentee} and
     * ${affectedUser} placeholders that this class never fills itself, plus %s slots for the
     * quoted question id. The UserId passed with each message names the affected user.
     */
    private final HelpdeskLogger helpdeskLogger;

    /**
     * Turns the raw {userId} path segment into a UserId. Every handler calls it before touching
     * the service, and passes the resolved value onward rather than the raw parameter.
     */
    private final Provider<UserIdResolver> userIdResolver;

    /**
     * All collaborators are injected. Three of them are kept as Providers and are resolved lazily
     * at each call rather than once at construction.
     */
    @Inject
    public UserSecretQuestionsResource(final Provider<SecretQuestionsAdminService> serviceProvider,
                                       final MapperFacade mapper,
                                       final Provider<ExternalUriInfo> uriInfo,
                                       final HelpdeskLogger logger,
                                       final Provider<UserIdResolver> userIdResolver) {
        this.secretQuestionsServiceProvider = serviceProvider;
        this.mapper = mapper;
        this.uriInfo = uriInfo;
        this.helpdeskLogger = logger;
        this.userIdResolver = userIdResolver;
    }

    /**
     * Gets a list of all questions answered by the user.
     */
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(tags = "Secret Questions",
            summary = "List answered questions",
            description = "Retrieves all answered questions of the user.\n"
                    + "<div class=\"iam-resource-return\">A collection document containing the requested answered questions of the user.</div>")
    @ApiResponses({
        // These ApiResponses annotations only describe possible outcomes in the generated OpenAPI
        // document; the status codes actually returned come from the method body and from whatever
        // its callees do.
        @ApiResponse(responseCode = "200",
                description = "The available Secret Questions retrieved.",
                content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(implementation = SecretQuestionDataCollectionDocument.class)),
                    @Content(mediaType = "application/json",
                            schema = @Schema(implementation = SecretQuestionDataCollectionDocument.class))
                }),
        @ApiResponse(responseCode = "404",
                description = "The user does not exist.",
                content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                }),
        @ApiResponse(responseCode = "501",
                description = "The Secret Questions feature is not configured or disabled for the user.",
                content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                })
    })
    public Response retrieveAnsweredQuestions(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Enablement is checked before anything is read, so a disabled user gets a 501 and a
        // helpdesk entry instead of an empty list.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (!getService().isSecretQuestionsEnabled(userId.getValue())) {
            return secretQuestionsDisabled(userId);
        }

        // The service supplies only answered questions, so unanswered ones never appear in the
        // collection.
        List<SecretQuestion> answeredQuestions = getService().getAnsweredQuestions(userId.getValue());

        // Each question becomes one resource object whose id is the question resource key, with
        // the mapped transfer data as attributes. When nothing has been answered, the loop adds
        // nothing and the response is still 200 with an empty collection.
        CollectionDocument<SecretQuestionData> document = new CollectionDocument<>();
        for (SecretQuestion question : answeredQuestions) {
            SecretQuestionData data = this.mapper.map(question, SecretQuestionData.class);
            ResourceObject<SecretQuestionData> resource = ResourceObject.builder(question.getQuestionResourceKey(), data).build();
            document.add(resource);
        }

        return Response.ok(document).build();
    }

    /**
     * Gets the enabled/disabled state for a user.
     */
    @GET
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/enable")
    @Operation(summary = "Check user state",
            description = "Retrieves the enabled/disabled state for a user.\n"
                    + "<div class=\"iam-resource-return\">A response containing a status code.</div>",
            tags = "Secret Questions",
            extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
    @ApiResponses({
        // The x-internal extension on this operation only marks it in the API description; the
        // method itself returns either 200 with no body or 404.
        @ApiResponse(responseCode = "200", description = "Secret Questions are enabled."),
        @ApiResponse(responseCode = "404",
                description = "The user does not exist or Secret Questions are disabled.",
                content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                }),
        @ApiResponse(responseCode = "501",
                description = "The Secret Questions feature is not configured.")
    })
    public Response getSecretQuestionsState(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Unlike the other handlers, a disabled user yields 404 here, not 501, and nothing is
        // written to the helpdesk log. The boolean enabled flag is the whole answer of this
        // endpoint.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        boolean enabled = getService().isSecretQuestionsEnabled(userId.getValue());
        if (enabled) {
            return Response.ok().build();
        } else {
            return ErrorResponse.notFound().build().toResponse();
        }
    }

    /**
     * Enables a user for the secret questions feature.
     */
    @POST
    @Consumes("application/json")
    @Operation(tags = "Secret Questions",
            summary = "Enable Secret Questions",
            description = "Enables the Secret Questions feature for the user.\n"
                    + "<div class=\"iam-resource-return\">A response containing a status code.</div>")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/enable")
    @ApiResponses({
            // The 400 response documented here is not produced by the method body below.
            @ApiResponse(responseCode = "204",
                    description = "Secret Questions have been enabled for the user."),
            @ApiResponse(responseCode = "400",
                    description = "The request was invalid.",
                    content = {
                        @Content(mediaType = "application/vnd.api+json",
                                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        @Content(mediaType = "application/json",
                                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "404",
                    description = "The user does not exist.",
                    content = {
                        @Content(mediaType = "application/vnd.api+json",
                                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                        @Content(mediaType = "application/json",
                                schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    })
    })
    public Response enableSecretQuestions(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Enabling runs whatever the current state is, so calling it for an already enabled user
        // still reaches the service and still writes a log line.
        UserId userId = userIdResolver.get().resolve(userIdParam);

        getService().enableSecretQuestions(userId.getValue());
        // The log entry is written only after the service call returns. If the service throws, no
        // success message is recorded.
        helpdeskLogger.log(userId, "Administrator ${authentee} enabled secret questions for user "
                + "${affectedUser}.");
        return Response.noContent().build();
    }

    /**
     * Disables a user for the secret questions feature.
     */
    @DELETE
    @Operation(summary = "Disable Secret Questions",
            description = "Disables the Secret Questions feature for the user.\n"
                    + "<div class=\"iam-resource-return\">A response containing a status code.</div>",
            tags = "Secret Questions")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/enable")
    @ApiResponses({
        // Disabling shares the /enable path with the state check and the enable call, and is told
        // apart from them only by the HTTP method DELETE.
        @ApiResponse(responseCode = "204",
                description = "Secret Questions have been disabled for the user."),
        @ApiResponse(responseCode = "404",
                description = "The user does not exist.",
                content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                })
    })
    public Response disableSecretQuestions(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // As with enabling, there is no enablement check first: the service is asked to disable
        // the feature even if it is already off, and the action is then logged.
        UserId userId = userIdResolver.get().resolve(userIdParam);

        getService().disableSecretQuestions(userId.getValue());
        helpdeskLogger.log(userId, "Administrator ${authentee} disabled secret questions for user "
                + "${affectedUser}.");
        return Response.noContent().build();
    }

    /**
     * Deletes all answers that are linked to a user.
     */
    @DELETE
    @Operation(summary = "Delete all answers",
            description = "Deletes all answers of the user.\n"
                    + "<div class=\"iam-resource-return\">A response containing a status code.</div>",
            tags = "Secret Questions")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/answers")
    @ApiResponses({
        @ApiResponse(responseCode = "204",
                description = "All answers of the user have been deleted."),
        @ApiResponse(responseCode = "404",
                description = "The user does not exist.",
                content = {
                    @Content(mediaType = "application/vnd.api+json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                    @Content(mediaType = "application/json",
                            schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                }),
        @ApiResponse(responseCode = "501",
                description = "The Secret Questions feature is not configured or disabled for the user.")
    })
    public Response deleteAllAnswers(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // Removes answers one question at a time: the answered list is read once, then
        // deleteAnswer is called for each key. For example, three answered questions lead to one
        // list call, three delete calls and one log line.
        UserId userId = userIdResolver.get().resolve(userIdParam);

        if (!getService().isSecretQuestionsEnabled(userId.getValue())) {
            return secretQuestionsDisabled(userId);
        }

        // The boolean returned by each deleteAnswer call is ignored here, so a question whose
        // deletion reports false still ends in 204. With no answered questions, the loop does
        // nothing, but the log line is still written.
        List<SecretQuestion> answeredQuestions = getService().getAnsweredQuestions(userId.getValue());
        for (SecretQuestion secretQuestion : answeredQuestions) {
            getService().deleteAnswer(userId.getValue(), secretQuestion.getQuestionResourceKey());
        }

        // A single summary entry covers the whole batch instead of one entry per question.
        helpdeskLogger.log(userId, "Administrator ${authentee} deleted all answers to secret questions for user "
                + "${affectedUser}.");
        return Response.noContent().build();
    }

    /**
     * Returns the number of missing answers that are linked to a user for the given request.
     */
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("/answers/missing")
    @Operation(tags = "Secret Questions",
            summary = "Check missing answers",
            description = "Retrieves the number of missing answers. This is the difference between all answered questions\n"
                    + "(without blocked answers and in the config removed questions) of a user and the\n"
                    + "in the settings defined number of required answers.\n"
                    + "<div class=\"iam-resource-return\">The number of missing answers for the user.</div>")
    @ApiResponses({@ApiResponse(responseCode = "200",
                    description = "The number of missing answers retrieved.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(implementation = SecretQuestionAnswersMissingDataResourceDocument.class)),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = SecretQuestionAnswersMissingDataResourceDocument.class))
                    }),
            @ApiResponse(responseCode = "404",
                    description = "The user does not exist.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "501",
                    description = "The Secret Questions feature is not configured or disabled for the user.")
    })
    public Response retrieveNumberOfMissingAnswers(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam) {
        // The enablement check comes first, so the missing-answer count is only computed for users
        // who have the feature on.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (!getService().isSecretQuestionsEnabled(userId.getValue())) {
            return secretQuestionsDisabled(userId);
        }

        // The count comes straight from the service; this method only wraps it in a transfer
        // object and adds no arithmetic of its own.
        int numberOfMissingAnswers = getService().getNumberOfMissingAnswers(userId.getValue());
        SecretQuestionAnswersMissingData data = new SecretQuestionAnswersMissingData(numberOfMissingAnswers);
        // The self link is built from this class's path template with the /answers/missing suffix,
        // and userId is handed to build for the {userId} template value. The request's external
        // URI info supplies the base.
        URI selfLink = Resources.link(uriInfo.get(), UserSecretQuestionsResource.class, "/answers/missing")
                .build(userId).getUri();
        // The resource object takes the user id value as its id, because the document describes a
        // per-user count rather than a single question.
        ResourceDocument<SecretQuestionAnswersMissingData> document =
                ResourceObject.builder(userId.getValue(), data)
                        .linkSelf(selfLink)
                        .document();
        return Response.ok(document).build();
    }

    /**
     * Deletes the answer of a single question that is linked to a user.
     */
    @DELETE
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("{questionId}/answer")
    @Operation(tags = "Secret Questions",
            summary = "Delete single answer",
            description = "Deletes a single answer for a Secret Question.\n"
                    + "<div class=\"iam-resource-return\">a Response containing a status code.</div>")
    @ApiResponses({
            // Both outcomes documented below are produced in this method. The 404 appears when the
            // service reports that nothing was deleted.
            @ApiResponse(responseCode = "204",
                    description = "The answer for the specified question has been deleted."),
            @ApiResponse(responseCode = "404",
                    description = "The question ID or the user do not exist or cannot be retrieved with "
                            + "the current configuration.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
        @ApiResponse(responseCode = "501",
                description = "The Secret Questions feature is disabled for the user.")
    })
    public Response deleteAnswer(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                 @PathParam("questionId")
                                 @Parameter(description = "The question ID of the Secret Question to delete.")
                                         String questionId) {
        // Resolving the user and checking enablement happen before the delete, so a disabled user
        // gets 501 even if the question id is unknown.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (!getService().isSecretQuestionsEnabled(userId.getValue())) {
            return secretQuestionsDisabled(userId);
        }

        // The service's boolean decides the response: true leads to 204, false leads to a logged
        // failure and 404. Both branches log, so failed attempts are audited as well.
        boolean deleted = getService().deleteAnswer(userId.getValue(), questionId);
        if (deleted) {
            // The question id comes from the path, and it is passed through LogUtil.quote before
            // being put into the %s slot of the message.
            helpdeskLogger.log(userId, "Administrator ${authentee} deleted the answer"
                + " to the secret question %s of user ${affectedUser}.",
                LogUtil.quote(questionId));
            return Response.noContent().build();
        }

        // This failure entry is written only when the service returned false, not when it threw.
        helpdeskLogger.log(userId, "Administrator ${authentee} failed to delete the answer"
            + " to the secret question %s of user ${affectedUser}.",
            LogUtil.quote(questionId));
        return ErrorResponse.notFound().build().toResponse();
    }

    /**
     * Removes the block on a Secret Question of the user.
     */
    @DELETE
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("{questionId}/lock")
    @Operation(tags = "Secret Questions",
            summary = "Unlock question",
            description = "Unlocks a blocked question.\n"
                    + "<div class=\"iam-resource-return\">a Response containing a status code.</div>")
    @ApiResponses({
            // As with deleting a single answer, the 404 documented here is the branch taken when
            // the service returns false.
            @ApiResponse(responseCode = "204",
                    description = "The question has been successfully unlocked."),
            @ApiResponse(responseCode = "404",
                    description = "The question ID or the user do not exist or cannot be retrieved with "
                            + "the current configuration.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "501",
                    description = "The Secret Questions feature is disabled for the user.")
    })
    public Response unblockAnswerForQuestion(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                             @PathParam("questionId")
                                             @Parameter(description = "The question ID of the Secret Question to unlock.")
                                                     String questionId) {
        // Same guard order as the other per-question handlers: resolve the user, then return 501
        // when the feature is off, and only then touch the question.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (!getService().isSecretQuestionsEnabled(userId.getValue())) {
            return secretQuestionsDisabled(userId);
        }

        // The outcome depends entirely on the service's boolean. True gives 204 and a success
        // entry. False gives a failure entry and 404, without telling apart an unknown question
        // from one that was not blocked.
        boolean unblocked = getService().unblockAnswer(userId.getValue(), questionId);
        if (unblocked) {
            helpdeskLogger.log(userId, "Administrator ${authentee} unblocked secret question"
                    + " %s for user ${affectedUser}.", LogUtil.quote(questionId));
            return Response.noContent().build();
        }

        helpdeskLogger.log(userId, "Administrator ${authentee} failed to unblock"
                + " secret question %s for user ${affectedUser}.",
                LogUtil.quote(questionId));
        return ErrorResponse.notFound().build().toResponse();
    }

    /**
     * Verifies a given answer to the secret question for the user.
     */
    @POST
    @Operation(tags = "Secret Questions",
            summary = "Verify answer",
            description = "Verifies the answer to a single secret question.\n"
                    + "<div class=\"iam-resource-return\">a Response containing a status code.</div>")
    @Consumes("application/json")
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Path("{questionId}/verify")
    @ApiResponses({
            // A wrong answer is reported as 400, not 404, so callers can tell a failed
            // verification apart from the not-found answers of the other per-question endpoints.
            @ApiResponse(responseCode = "204",
                    description = "The answer is correct."),
            @ApiResponse(responseCode = "400",
                    description = "The answer is not correct.",
                    content = {
                            @Content(mediaType = "application/vnd.api+json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse")),
                            @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "json-api.yaml#/components/schemas/ErrorDocumentResponse"))
                    }),
            @ApiResponse(responseCode = "501",
                    description = "The Secret Questions feature is disabled for the user.")
    })
    public Response verifyAnswer(@PathParam("userId") @Parameter(schema = @Schema(type = "string")) String userIdParam,
                                 @PathParam("questionId")
                                 @Parameter(description = "The question ID of the question being answered.")
                                         String questionId,
                                 @Parameter(description = "Contains the answer to the question.")
                                 @NotNull @Valid VerifySecretQuestionAnswerRequest request) {
        // The @NotNull and @Valid constraints on the request body are applied through Bean
        // Validation before this body runs, so request is taken here as present and valid.
        UserId userId = userIdResolver.get().resolve(userIdParam);
        if (!getService().isSecretQuestionsEnabled(userId.getValue())) {
            return secretQuestionsDisabled(userId);
        }

        // The domain answer is built from three sources: the answer text from the request body,
        // the question key from the path and the resolved user id value. That value is used rather
        // than the raw path parameter.
        SecretQuestionAnswer answer = SecretQuestionAnswer.builder()
                .answer(request.getAnswer())
                .questionResourceKey(questionId)
                .userId(userId.getValue())
                .build();

        // Only the question id is written to the helpdesk log in either branch; the submitted
        // answer text is never put into a message.
        if (getService().verifyAnswer(answer)) {
            helpdeskLogger.log(userId, "Administrator ${authentee} verified the answer to"
                    + " secret question %s for user ${affectedUser}.",
                    LogUtil.quote(questionId));
            return Response.noContent().build();
        } else {
            // A failed verification is logged before the 400 is returned, so every attempt, wrong
            // ones included, leaves an audit line.
            helpdeskLogger.log(userId, "Administrator ${authentee} could not verify"
                    + " the answer to secret question %s for user ${affectedUser}.",
                    LogUtil.quote(questionId));
            return ErrorResponse.badRequest().build().toResponse();
        }
    }

    /**
     * If secret questions are disabled, generates a response with an error code.
     *
     * @param userId the user for which the secret questions are disabled
     * @return a response with an error code
     */
    private Response secretQuestionsDisabled(UserId userId) {
        // Shared exit for the six handlers that check enablement first. It writes its own log
        // line, so the caller must not log the refusal a second time. It answers 501 Not
        // Implemented, which the API documents as the signal that the feature is disabled for this
        // user.
        helpdeskLogger.log(userId, "Secret questions for user ${affectedUser} are disabled.");
        return ErrorResponse.notImplemented().build().toResponse();
    }

    /**
     * Each call does a fresh Provider.get(). Handlers call this two or more times per request, one
     * call for the enablement check and another for the actual operation, instead of keeping the
     * service in a local variable.
     */
    private SecretQuestionsAdminService getService() {
        return secretQuestionsServiceProvider.get();
    }
}
