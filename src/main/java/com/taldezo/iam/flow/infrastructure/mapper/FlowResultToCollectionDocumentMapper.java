/*
 * Turns a FlowResult into a JAX-RS Response. Failed results go to the FlowResultMapper. Successful
 * results have the elements of a chosen StepResultDataCollection mapped through Orika into a
 * JSON:API collection document, and the flow result's metadata is copied into the document's meta.
 */
package com.taldezo.iam.flow.infrastructure.mapper;

import ch.ergon.restal.jsonapi.document.data.CollectionDocument;

import com.taldezo.iam.base.infrastructure.mapper.entity.IdSupplier;
import com.taldezo.iam.base.infrastructure.mapper.entity.RestMapper;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;
import com.taldezo.iam.flow.api.infrastructure.mapper.FlowResultMapper;

import jakarta.ws.rs.core.Response;

import java.util.LinkedList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import ma.glasnost.orika.MapperFacade;

@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public final class FlowResultToCollectionDocumentMapper {

    FlowResultMapper mapper;
    MapperFacade orikaMapper;

    public static FlowResultToCollectionDocumentMapper flowResultDataToCollectionDocumentMapper(
        FlowResultMapper mapper,
        MapperFacade mapperFacade
    ) {
        return new FlowResultToCollectionDocumentMapper(mapper, mapperFacade);
    }

    public <E, C extends StepResultDataCollection<E>, T> Response map(
        FlowResult flowResult,
        Class<C> dataCollectionClass,
        Class<T> toClass,
        IdSupplier<E> idSupplier
    ) {
        if (flowResult.isFailed()) {
            return mapper.toResponse(flowResult);
        } else {
            // For a non-failed result, data of the requested collection class is expected to be
            // present. Its elements are copied into a new list before mapping.
            List<E> targetElements = new LinkedList<>(flowResult.data(dataCollectionClass).get().getElements());
            // A fresh RestMapper wraps the shared Orika facade on each call.
            RestMapper restMapper = new RestMapper(orikaMapper);

            // Each element is mapped to toClass, and its resource id comes from idSupplier.
            CollectionDocument<T> document = restMapper
                    .forElements(targetElements, toClass)
                    .withIdSupplier(idSupplier)
                    .toCollection();

            // Each metadata key and value is added to the document's meta.
            flowResult.metadata().forEach(document.getMeta()::addValue);

            // The document becomes the entity of a 200 OK response.
            return Response.ok(document).build();

        }
    }
}
