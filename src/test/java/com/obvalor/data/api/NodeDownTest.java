/*
 * Boots the full application context against an unreachable Elasticsearch address and sends GET
 * requests through MockMvc to two endpoints, expecting each JSON reply to report code 500.
 */
package com.obvalor.data.api;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * The service pointed at a node that does not answer: it starts, and its handlers answer error results.
 */
@SpringBootTest(properties = "spring.elasticsearch.uris=http://127.0.0.1:9")
@AutoConfigureMockMvc
class NodeDownTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void handlersAnswerAnErrorResult() throws Exception {
        for (String path : new String[]{"/api/getIndex", "/index/riskcode"}) {
            String body = mockMvc.perform(get(path)).andReturn().getResponse().getContentAsString();
            // Only the code field parsed from the body is compared, not the HTTP status; the path
            // is passed as the message so a failure names the endpoint.
            assertEquals(500, JSON.parseObject(body).getIntValue("code"), path);
        }
    }
}
