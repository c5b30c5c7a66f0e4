/*
 * Integer codes for each token type; every value is distinct, and 2 is not assigned.
 */
package com.telvalia.expression.antlr;

public interface StringExpressionTokenTypes
{
	int EOF=1;
	int NULL_TREE_LOOKAHEAD=3;
	int DOT=4;
	int ID=5;
	int LEFT=6;
	int RIGHT=7;
	int NUMBER=8;
	int COMMA=9;
	int STRING=10;
	int PARAMS=11;
}
