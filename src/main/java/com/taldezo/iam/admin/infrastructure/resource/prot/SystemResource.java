/*
 * Answers GET /system with a JSON:API document describing the host: Java version, operating system
 * string and the host's MAC-48 addresses, all read from SystemService. buildSystemData gathers the
 * values and the endpoint derives the resource id from that data's hash, so no id is stored
 * anywhere.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.infrastructure.generated.transfer.response.SystemDataResourceDocument;
import com.taldezo.iam.admin.infrastructure.transfer.response.SystemData;
import com.taldezo.iam.license.application.service.system.SystemService;
import com.taldezo.iam.license.domain.model.mac.Mac48Address;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Resource for querying general system related information
 */
@Path("/system")
public class SystemResource {
    private final SystemService systemService;

    @Inject
    public SystemResource(SystemService systemInfoService) {
        this.systemService = systemInfoService;
    }

    /**
     * Read the infos of the system IAM is running on.
     *
     * @return The response with the {@link SystemData} infos.
     */
    @GET
    @Produces({"application/vnd.api+json", "application/json;qs=0.9"})
    @Operation(summary = "Get system info",
            description = """
                    Retrieves basic information about the system on which IAM is running.
                    <div class="iam-resource-return">The available system information.</div>""",
            extensions = @Extension(properties = {@ExtensionProperty(name = "x-internal", value = "true")}),
            tags = {"System"})
    @ApiResponse(responseCode = "200", description = "Retrieved the available system information.",
            content = {
                    @Content(mediaType = "application/vnd.api+json", schema = @Schema(implementation = SystemDataResourceDocument.class)),
                    @Content(mediaType = "application/json", schema = @Schema(implementation = SystemDataResourceDocument.class))
            })
    public Response retrieveSystemInfos() {
        SystemData data = buildSystemData();
        // The resource id is Guava's hash of the data printed as an unsigned decimal, so a
        // negative hash such as -1 appears as 4294967295 instead of with a minus sign.
        String id = Integer.toUnsignedString(Objects.hashCode(data));
        ResourceDocument<SystemData> document = ResourceObject.builder(id, data).document();
        return Response.ok(document).build();
    }

    private SystemData buildSystemData() {
        String javaVersion = systemService.getJavaVersion();
        String os = systemService.getOsInfoString();
        // Copying into a HashSet drops duplicate addresses; the following map to strings collects
        // into a set again, so addresses with the same text form also collapse into one entry.
        Set<Mac48Address> mac48Addresses = Sets.newHashSet(systemService.getSystemMac48Addrs());
        Set<String> macAddresses = mac48Addresses.stream().map(Mac48Address::toString).collect(Collectors.toSet());
        // An empty address set is replaced by null, so a host without MAC addresses yields a null
        // field instead of an empty collection.
        return new SystemData(javaVersion, os, macAddresses.isEmpty() ? null : macAddresses);
    }
}
