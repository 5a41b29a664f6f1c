package com.obvalor.common.core.utils;

/**
 * 字符串工具类: isEmpty, isNotEmpty, isNotBlank 等由 commons-lang3 提供
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
