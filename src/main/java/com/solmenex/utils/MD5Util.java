package com.solmenex.utils;

/**
 * Same as com.mireno.util.MD5Util.
 */
public class MD5Util extends com.mireno.util.MD5Util {
}
