/*
 * Thin wrappers over Commons IO IOUtils that change only how exceptions surface.
 */
package com.syrotro.abc.mapp.ygca.gwcw.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.IOUtils;

/**
 * IO工具
 */
public class IOUtil {

    /**
     * 读完整个流，读取错误以非受检异常抛出
     */
    public static byte[] toByteArray(InputStream in) {
        try {
            // Reads up to end of stream without closing it; for a ZipInputStream that means the
            // end of the current entry.
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new UncheckedIOException("读取数据失败", e);
        }
    }

    /**
     * Returns the byte count as a long, so counts above 2 GB do not overflow; IOException
     * propagates to the caller.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return IOUtils.copyLarge(in, out);
    }

    /**
     * 静默关闭，null 忽略
     */
    public static void close(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }
}
