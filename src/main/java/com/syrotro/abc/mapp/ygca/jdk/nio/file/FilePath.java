package com.syrotro.abc.mapp.ygca.jdk.nio.file;

import java.io.File;
import java.nio.file.Path;

/**
 * 文件路径
 */
public class FilePath {
    private final Path path;

    FilePath(Path path) {
        this.path = path;
    }

    public File toFile() {
        return path.toFile();
    }
}
