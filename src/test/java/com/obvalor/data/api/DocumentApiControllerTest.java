/*
 * Checks that /api/getIndex returns code 200 with a search response whose three hits all fit on
 * the first page.
 */
package com.obvalor.data.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obvalor.data.ElasticsearchTestSupport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DocumentApiControllerTest extends ElasticsearchTestSupport {

    @Test
    void getIndexPassesTheFirstPageThrough() throws Exception {
        JSONObject result = getJson(ALL_USER, "/api/getIndex");
        assertEquals(200, result.getIntValue("code"));
        // data holds the response as a JSON string, so it is parsed a second time.
        JSONObject hits = JSON.parseObject(result.getString("data")).getJSONObject("hits");
        assertEquals(3, hits.getIntValue("total"));
        assertEquals(3, hits.getJSONArray("hits").size());
    }
}
