/*
 * Checks config reads and saves for the branch named in the thread-local component directory,
 * which each test sets to branchA and clears afterward. Refusals surface as WebException, whose
 * response status the assertions inspect. The save tests create and delete real files inside the
 * classpath resource folders.
 */
package com.telvalia.rs;

import static org.junit.Assert.*;

import com.telvalia.ContextTest;
import com.telvalia.ThreadResource;
import com.telvalia.rs.mapper.WebException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class VueServiceTest extends ContextTest {
    @Autowired
    private VueService vueService;

    @Before
    public void setDir() {
        ThreadResource.ComponentDir.set("branchA");
    }

    @After
    public void clearDir() {
        ThreadResource.ComponentDir.remove();
    }

    // 默认在vues/下找，folderName指定子目录
    @Test
    public void getVueConfigReadsFile() throws Exception {
        assertEquals("用户", new JSONObject(vueService.getVueConfig("user.json", null)).getString("title"));
        assertEquals("首页", new JSONObject(vueService.getVueConfig("home.json", "phonevues")).getString("title"));
    }

    // 文件不存在、路径离开组件目录、没有组件目录，都是704
    @Test
    public void getVueConfigRefusesWith704() throws Exception {
        assert704(() -> vueService.getVueConfig("none.json", null));
        // A path that climbs out through .. is refused the same way as a missing file.
        assert704(() -> vueService.getVueConfig("../../sql.xml", null));
        // Switching to branchB makes the phone config fail as well, so the lookup depends on the
        // chosen branch's files.
        ThreadResource.ComponentDir.set("branchB");
        assert704(() -> vueService.getPhoneVueConfig());
        ThreadResource.ComponentDir.remove();
        assert704(() -> vueService.getVueConfig("user.json", null));
        assert704(() -> vueService.getPhoneVueConfig());
    }

    @Test
    public void getPhoneVueConfigReadsEveryFile() throws Exception {
        JSONObject all = new JSONObject(vueService.getPhoneVueConfig());
        // The phone config keys each file's content by its name without .json: home.json appears
        // under home, and branchA's phone folder holds nothing else.
        assertEquals(Collections.singleton("home"), all.keySet());
        assertEquals("首页", all.getJSONObject("home").getString("title"));
    }

    // 文件重写为格式化的JSON，返回其路径；类路径上没有的文件为500
    @Test
    public void saveVueConfigRewritesFile() throws Exception {
        // Creates a uniquely named file among the branchA/vues classpath resources, so the save
        // has an existing target.
        File f = new File(getClass().getClassLoader().getResource("branchA/vues").getFile(), "save" + System.nanoTime() + ".json");
        Files.write(f.toPath(), "{}".getBytes());
        try {
            // The path is relative to the classpath root; the return value is the file's absolute
            // path.
            String path = vueService.saveVueConfig("{path: 'branchA/vues/" + f.getName() + "', data: {a: [1, 2]}}");
            assertEquals(f.getAbsolutePath(), path);
            // Each element goes on its own line, indented one tab per nesting level, with no space
            // after a colon.
            assertEquals("{\n\t\"a\":[\n\t\t1,\n\t\t2\n\t]\n}", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } finally {
            f.delete();
        }
        try {
            // A path that does not resolve on the classpath fails with 500 instead of creating the
            // file.
            vueService.saveVueConfig("{path: 'branchA/vues/none.json', data: {}}");
            fail();
        } catch (WebException e) {
            assertEquals(500, e.getResponse().getStatus());
        }
        // 字符串里的逗号、括号原样保留
        assertEquals("{\n\t\"s\":\"a, [b]\"\n}", VueService.formatJson("{\"s\":\"a, [b]\"}"));
    }

    // 组件目录外的文件不能改写
    @Test
    public void saveVueConfigOnlyInsideComponentDir() throws Exception {
        // The target sits beside the branchA folder rather than inside it, and only its bare name
        // is passed as the path.
        File f = new File(getClass().getClassLoader().getResource("branchA").getFile(), "../save" + System.nanoTime() + ".json");
        Files.write(f.toPath(), "{}".getBytes());
        try {
            vueService.saveVueConfig("{path: '" + f.getName() + "', data: {a: 1}}");
            fail();
        } catch (WebException e) {
            assertEquals(500, e.getResponse().getStatus());
        } finally {
            // Checks that the file still holds {} so the refused save cannot have written anything
            // first.
            assertEquals("{}", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            f.delete();
        }
    }

    /**
     * Runs the call and expects a WebException with status 704; a normal return fails the test.
     */
    private static void assert704(Callable<String> call) throws Exception {
        try {
            call.call();
            fail();
        } catch (WebException e) {
            assertEquals(704, e.getResponse().getStatus());
        }
    }
}
