/*
 * Unchecked exception for a parameter that has no suitable value; its message includes the
 * parameter's tag.
 */
package com.telvalia.expression.paramprocessor;

import com.telvalia.expression.Param;

public class NoFitValueException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    public NoFitValueException(Param param)
    {
        super("参数" +param.getTag() + "的没有合适参数值");
    }
}
