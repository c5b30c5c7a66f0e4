/*
 * Declares a contract for types that expose one string through getValue.
 */
package com.telvalia.util;

public interface SuperEnum {
    /**
     * The interface sets no rule on null, empty or format.
     */
    public String getValue();
}
