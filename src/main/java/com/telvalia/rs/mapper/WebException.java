/*
 * Runtime exception carrying a ready plain-text UTF-8 response whose body is the message and whose
 * status may be any integer code.
 */
package com.telvalia.rs.mapper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * 带状态码的业务异常，状态码和信息直接返回给前台
 */
public class WebException extends WebApplicationException {
    public WebException(int status, String msg) {
        super(msg, Response.status(new Status(status)).entity(msg).type("text/plain;charset=UTF-8").build());
    }

    // 允许非标准状态码，如 704
    private static class Status implements Response.StatusType {
        private final int code;

        Status(int code) {
            this.code = code;
        }

        public int getStatusCode() {
            return code;
        }

        /**
         * familyOf returns OTHER for codes outside 100 to 599, so 704 falls in OTHER.
         */
        public Response.Status.Family getFamily() {
            return Response.Status.Family.familyOf(code);
        }

        public String getReasonPhrase() {
            return "";
        }
    }
}
