/*
 * Checks how aliases resolve to logic file paths and attributes from the project and module
 * configs and, when the thread-local component directory names a branch, from that branch's config
 * first.
 */
package com.telvalia.logic;

import static org.junit.Assert.*;

import com.telvalia.ThreadResource;

import org.junit.After;
import org.junit.Test;

// 测试资源：module.xml、logic.xml、modA/logic.xml、filiale/branchA/logic.xml
public class LogicMapperTest {
    /**
     * Removes the thread-local branch so it cannot carry into another test on the same thread.
     */
    @After
    public void clear() {
        ThreadResource.ComponentDir.remove();
    }

    @Test
    public void aliasesFromProjectAndModule() {
        assertEquals("logics/common.logic", LogicMapper.getLogic("common"));
        assertEquals("logics/shared.logic", LogicMapper.getLogic("shared"));
        // A module entry comes back prefixed with its module folder and keeps its extra
        // attributes, such as language.
        assertEquals("modA/logics/mod.logic", LogicMapper.getLogic("modLogic"));
        assertEquals("js", LogicMapper.getAttr("modLogic", "language"));
        assertNull(LogicMapper.getLogic("noSuchAlias"));
    }

    @Test
    public void branchEntryWinsOtherwiseCommonPath() {
        ThreadResource.ComponentDir.set("branchA");
        assertEquals("filiale/branchA/logics/branch.logic", LogicMapper.getLogic("shared"));
        // 再次取（分公司配置已载入）结果不变
        assertEquals("filiale/branchA/logics/branch.logic", LogicMapper.getLogic("shared"));
        assertEquals("logics/common.logic", LogicMapper.getLogic("common"));
        // 没有配置文件的分公司用通用配置
        ThreadResource.ComponentDir.set("noBranch");
        assertEquals("logics/shared.logic", LogicMapper.getLogic("shared"));
    }
}
