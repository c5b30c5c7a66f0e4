/*
 * Declares a class that holds only a log4j logger named after itself.
 */
package com.telvalia.filter;

import org.apache.log4j.Logger;

public class Test {
    static Logger log = Logger.getLogger(Test.class);

}
