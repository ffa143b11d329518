/*
 * 替身（stand-in）：gwca 证书插件的启动入口，原插件无法获得；只记录启动。
 */
package com.uccs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gwca 插件
 */
public class CertUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CertUtils.class);
    private static final CertUtils INSTANCE = new CertUtils();

    private CertUtils() {
        LOG.info("gwca插件替身已启动");
    }

    public static CertUtils getInstance() {
        return INSTANCE;
    }
}
