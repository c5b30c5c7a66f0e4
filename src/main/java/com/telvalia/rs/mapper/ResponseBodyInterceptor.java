package com.telvalia.rs.mapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.json.JSONObject;

/**
 * As a registered provider, this interceptor runs for every entity the JAX-RS runtime writes.
 */
@Provider
public class ResponseBodyInterceptor implements WriterInterceptor {

    @Override
    public void aroundWriteTo(WriterInterceptorContext context) throws IOException, WebApplicationException {
        // Buffer the response body
        OutputStream originalStream = context.getOutputStream();
        // The whole body is captured in memory, because it has to be parsed as a unit before
        // anything reaches the client.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        context.setOutputStream(buffer);

        // Proceed with response processing
        context.proceed();

        // Modify the response body
        byte[] responseBodyBytes = buffer.toByteArray();
        String responseBody = new String(responseBodyBytes, "UTF-8");
        String modifiedResponseBody = modifyResponseBody(responseBody);

        // Write the modified response body back to the original OutputStream
        context.setOutputStream(originalStream);
        originalStream.write(modifiedResponseBody.getBytes("UTF-8"));
    }

    private String modifyResponseBody(String responseBody) {
        // Only a body that is a single JSON object is modified; an array, plain text or an empty
        // body is written back unchanged.
        if (!responseBody.trim().startsWith("{")) {
            return responseBody;
        }
        JSONObject jsonObject = new JSONObject(responseBody);
        // put replaces any existing "ddddd" value.
        jsonObject.put("ddddd","1111");
        return jsonObject.toString();
    }
}
