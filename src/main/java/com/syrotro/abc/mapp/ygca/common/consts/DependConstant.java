/*
 * Holds one public, non-final static string used as a version label.
 */
package com.syrotro.abc.mapp.ygca.common.consts;

public class DependConstant {
    public static String VERSION = "depend-dev-0425.01";
}
