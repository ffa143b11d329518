package com.syrotro.abc.mapp.ygca.jdk.nio.file;

import java.nio.file.Paths;

/**
 * 路径工具
 */
public class PathUtil {

    /**
     * 按顺序拼接路径
     */
    public static FilePath get(String first, String... more) {
        return new FilePath(Paths.get(first, more));
    }
}
