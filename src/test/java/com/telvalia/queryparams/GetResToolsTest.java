/*
 * Checks that the page count is total rows over page size rounded up, e.g. 11 rows at 10 per page
 * give 2 pages.
 */
package com.telvalia.queryparams;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GetResToolsTest {
    @Test
    public void totalPagesRoundUp() {
        assertEquals(0, GetResTools.getTotalPages(0, 10));
        assertEquals(1, GetResTools.getTotalPages(10, 10));
        assertEquals(2, GetResTools.getTotalPages(11, 10));
    }
}
