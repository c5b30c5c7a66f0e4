/*
 * Splits a string on a single separator character into a LinkedList of pieces, keeping empty
 * pieces.
 */
package com.telvalia.helper;

import java.util.LinkedList;

public class StringHelper
{
	public static LinkedList stringToLinkedList(String origin, char slice)
	{
		LinkedList all = new LinkedList();
		// Null or empty input gives an empty list, not a list holding one empty string.
		if(origin == null || origin.equals(""))
			return all;
		int i = 0;
		int len = origin.indexOf(slice);
		String content = null;
		// Each separator ends one piece, and the tail after the last separator is added as well,
		// so "a,,b" gives [a, "", b] and a trailing separator gives an empty last piece.
		while(len != -1)
		{
			content = origin.substring(i, len);
			all.add(content);
			i = len + 1;
			len = origin.indexOf(slice, i);
		}
		content = origin.substring(i);
		all.add(content);
		return all;
	}
}
