/*
 * Runs LogParser.main with an input path, comma-separated terms and an output path. It checks that
 * the output keeps only lines containing every term, in their original order.
 */
package com.telvalia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsOnlyLinesWithEveryTerm() throws Exception {
        File in = tmp.newFile("in.log");
        File out = new File(tmp.getRoot(), "out.log");
        Files.write(in.toPath(), Arrays.asList(
                "10:00 ERROR db timeout", "10:01 INFO db ok", "10:02 ERROR cache",
                "10:03 db ERROR again"));
        // The last input line has the terms in reverse order and is still kept, so their position
        // on the line does not matter.
        LogParser.main(new String[]{in.getPath(), "ERROR,db", out.getPath()});
        assertEquals(Arrays.asList("10:00 ERROR db timeout", "10:03 db ERROR again"),
                Files.readAllLines(out.toPath()));
    }
}
