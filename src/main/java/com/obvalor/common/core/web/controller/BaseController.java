/*
 * Gives each subclass a logger named after its concrete runtime class.
 */
package com.obvalor.common.core.web.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * web层通用数据处理
 */
public class BaseController {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
}
