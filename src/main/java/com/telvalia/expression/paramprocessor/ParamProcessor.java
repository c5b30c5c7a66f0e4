/*
 * Contract for turning a Param into its string value, failing with NoFitValueException when none
 * fits.
 */
package com.telvalia.expression.paramprocessor;

import com.telvalia.expression.Param;

public interface ParamProcessor
{
	String process(Param param)throws NoFitValueException;
	
}
