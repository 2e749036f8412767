package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public final class ResponseBodyWriter {

    /**
     * Writes the given body to the response without committing the response.
     *
     * @param bodyText The response body
     * @param response The HTTP response
     */
    public static void writeBodyWithoutCommittingResponse( String bodyText, HttpServletResponse response ) {

        try {
            // The buffer is sized to the encoded body length so the body fits without a flush,
            // which is what keeps the response uncommitted. This must run before anything is
            // written. An unknown encoding fails here as an IOException.
            response.setBufferSize( bodyText.getBytes( response.getCharacterEncoding() ).length );
            PrintWriter writer = response.getWriter();
            writer.write( bodyText );
        } catch ( IOException e ) {
            throw new FailureException( "Error writing response body: " + e.getMessage(), e );
        }
    }

    private ResponseBodyWriter() {

    }
}
