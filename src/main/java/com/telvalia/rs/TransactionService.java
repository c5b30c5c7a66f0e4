/*
 * Exposes the session pool through HTTP GET under trans: the root call creates a pooled session
 * and returns its number, which a client then passes to commit/{i} or rollback/{i} to end that
 * session's transaction.
 */
package com.telvalia.rs;

import com.telvalia.transaction.SessionPool;

import javassist.NotFoundException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("trans")
@Component
public class TransactionService {

  static Logger log = Logger.getLogger(TransactionService.class);

  @Autowired
  private SessionPool sessionPool;

  @GET
  public int getSession() throws NotFoundException {
    int result = sessionPool.createSession();
    log.debug("活动session，i=" + result);
    return result;
  }

  @Path("commit/{i}")
  @GET
  public void commit(@PathParam("i") int i) {
    sessionPool.commit(i);
  }

  @Path("rollback/{i}")
  @GET
  public void rollback(@PathParam("i") int i) {
    sessionPool.rollback(i);
  }
}
