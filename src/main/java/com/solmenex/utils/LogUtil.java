package com.solmenex.utils;

/**
 * Same as com.mireno.util.LogUtil.
 */
public class LogUtil extends com.mireno.util.LogUtil {
}
