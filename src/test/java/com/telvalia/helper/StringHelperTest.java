/*
 * Checks splitting on a single character: empty pieces between or after separators are kept, and
 * empty or null input gives an empty list.
 */
package com.telvalia.helper;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StringHelperTest {
    @Test
    public void stringToLinkedList() {
        assertEquals(Arrays.asList("a", "", "b"), StringHelper.stringToLinkedList("a,,b", ','));
        assertEquals(Arrays.asList("a", ""), StringHelper.stringToLinkedList("a,", ','));
        assertEquals(Arrays.asList("abc"), StringHelper.stringToLinkedList("abc", ','));
        assertTrue(StringHelper.stringToLinkedList("", ',').isEmpty());
        assertTrue(StringHelper.stringToLinkedList(null, ',').isEmpty());
    }
}
