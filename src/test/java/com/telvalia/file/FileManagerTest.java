/*
 * Tests that FileManager.createFolder turns a colon-separated name into a nested folder and
 * returns it.
 */
package com.telvalia.file;

import static org.junit.Assert.*;

import java.io.File;
import java.util.UUID;

import org.junit.Test;

// 路径写死为 e:\repository\...，Linux 上是当前目录下的一个文件夹，测试后删除
public class FileManagerTest {
    @Test
    public void createFolder() {
        // A random company name keeps runs from colliding with an existing folder.
        String company = "t7-" + UUID.randomUUID();
        File expected = new File("e:\\repository\\" + company + "\\报表\\v1\\");
        try {
            File f = FileManager.createFolder(company + ":报表:v1");
            assertEquals(expected.getPath(), f.getPath());
            assertTrue(f.isDirectory());
            // 已存在时原样返回
            assertEquals(f, FileManager.createFolder(company + ":报表:v1"));
        } finally {
            expected.delete();
        }
        // A name with only two segments throws, so three are required.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> FileManager.createFolder(company + ":报表"));
    }
}
