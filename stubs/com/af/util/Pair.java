package com.af.util;

import java.io.Serializable;

/**
 * 替身：代替厂商库中的 com.af.util.Pair（registry 中没有），只含调用到的成员。
 * 两个字符串组成的对。
 */
public class Pair implements Serializable {
    public String col;
    public String type;

    public Pair(String col, String type) {
        this.col = col;
        this.type = type;
    }
}
