// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.document.error;

import ch.ergon.restal.jsonapi.document.DocumentMetadata;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JSON:API error document: the "errors" array, with a document meta that is always there and
 * written only when it holds values.
 */
public class ErrorDocument {

    private List<ErrorData> errors = new ArrayList<>();
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private DocumentMetadata meta = new DocumentMetadata();

    public ErrorDocument() {
    }

    public ErrorDocument(ErrorData[] errors) {
        this.errors = new ArrayList<>(Arrays.asList(errors));
    }

    public List<ErrorData> getErrors() {
        return errors;
    }

    public void setErrors(List<ErrorData> errors) {
        this.errors = errors;
    }

    public DocumentMetadata getMeta() {
        return meta;
    }

    public void setMeta(DocumentMetadata meta) {
        this.meta = meta;
    }
}
