/*
 * Boots the Spring application, scanning components under the whole shared base package rather
 * than only this one.
 */
package com.obvalor.data;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * ES服务端接口 启动类
 */
@SpringBootApplication(scanBasePackages = "com.obvalor")
public class DataApplication {

    public static void main(String[] args) {
        SpringApplication.run(DataApplication.class, args);
    }
}
