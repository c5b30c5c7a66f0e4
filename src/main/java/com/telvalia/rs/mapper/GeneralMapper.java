/*
 * Turns any Exception that no more specific JAX-RS mapper handles into an HTTP 500 response with a
 * fixed UTF-8 plain-text body. The full exception is logged at error level, so the client never
 * sees its details.
 */
package com.telvalia.rs.mapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

@Provider
public class GeneralMapper implements ExceptionMapper<Exception> {
    static Logger log = Logger.getLogger(GeneralMapper.class);

    @Override
    public Response toResponse(Exception e) {
        log.error("服务器内部错误", e);
        return Response.status(500).entity("服务器内部错误").type("text/plain;charset=UTF-8").build();
    }
}
