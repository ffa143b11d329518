/*
 * The switch is read from the system property on every call, so a change applies to the next
 * check; a missing property, "true" or any value other than "1" leaves checking off.
 */
package com.syrotro.abc.mapp.ygca.gwcw.common.config;

/**
 * 配置工具
 */
public class ConfigTool {
    /**
     * 是否检查证书的系统属性，"1"为检查
     */
    public static final String CHECK_CERT_KEY = "gwcw.verify.checkCert";

    public static boolean checkCert() {
        return "1".equals(System.getProperty(CHECK_CERT_KEY));
    }
}
