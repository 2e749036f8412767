// Stand-in for the unserved library ch.ergon.restal.jsonapi: only the members that this project calls.
package ch.ergon.restal.jsonapi.document.error;

import ch.ergon.restal.jsonapi.Metadata;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * JSON:API error object. The HTTP status is written as a string, as the specification asks.
 */
@JsonPropertyOrder({"id", "status", "code", "title", "detail", "source", "meta"})
public class ErrorData {

    private String id;
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private Integer status;
    private String code;
    private String title;
    private String detail;
    private Source source;
    private Metadata meta;

    public static ErrorDataBuilder builder() {
        return new ErrorDataBuilder();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public Metadata getMeta() {
        return meta;
    }

    public void setMeta(Metadata meta) {
        this.meta = meta;
    }

    @Override
    public String toString() {
        return "ErrorData(id=" + id + ", status=" + status + ", code=" + code + ", title=" + title + ", detail=" + detail
                + ", source=" + source + ", meta=" + meta + ")";
    }

    /**
     * Where the error comes from: a JSON pointer into the request document, or a query parameter.
     */
    public static class Source {
        private String pointer;
        private String parameter;

        public String getPointer() {
            return pointer;
        }

        public void setPointer(String pointer) {
            this.pointer = pointer;
        }

        public String getParameter() {
            return parameter;
        }

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }

        @Override
        public String toString() {
            return "Source(pointer=" + pointer + ", parameter=" + parameter + ")";
        }
    }

    public static final class ErrorDataBuilder {
        private final ErrorData data = new ErrorData();

        public ErrorDataBuilder id(String id) {
            data.id = id;
            return this;
        }

        public ErrorDataBuilder status(Integer status) {
            data.status = status;
            return this;
        }

        public ErrorDataBuilder code(String code) {
            data.code = code;
            return this;
        }

        public ErrorDataBuilder title(String title) {
            data.title = title;
            return this;
        }

        public ErrorDataBuilder detail(String detail) {
            data.detail = detail;
            return this;
        }

        public ErrorDataBuilder source(Source source) {
            data.source = source;
            return this;
        }

        public ErrorDataBuilder meta(Metadata meta) {
            data.meta = meta;
            return this;
        }

        public ErrorData build() {
            ErrorData built = new ErrorData();
            built.id = data.id;
            built.status = data.status;
            built.code = data.code;
            built.title = data.title;
            built.detail = data.detail;
            built.source = data.source;
            built.meta = data.meta;
            return built;
        }
    }
}
