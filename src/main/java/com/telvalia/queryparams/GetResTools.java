package com.telvalia.queryparams;

import org.apache.log4j.Logger;

public class GetResTools {
    private static final Logger LOGGER = Logger.getLogger(GetResTools.class);

    /**
     * 获取总页数
     *
     * @param total    总条数
     * @param pageSize 每页的条数
     * @return int   总页数
     */
    public static int getTotalPages(int total, int pageSize) {
        // Rounds up so a partial last page counts: 101 rows, 10 per page gives 11.
        return (int) (Math.ceil((double) total / (double) pageSize));
    }
}
