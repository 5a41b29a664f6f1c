/*
 * Exposes GET /api/getIndex, which fetches one page of hits from a single Elasticsearch index over
 * plain HTTP and returns the raw response body as the AjaxResult payload, printing timestamps to
 * standard output around the call.
 */
package com.obvalor.data.api;

import com.arronlong.httpclientutil.HttpClientUtil;
import com.arronlong.httpclientutil.common.HttpConfig;
import com.arronlong.httpclientutil.exception.HttpProcessException;
import com.obvalor.common.core.utils.DateUtils;
import com.obvalor.common.core.web.controller.BaseController;
import com.obvalor.common.core.web.domain.AjaxResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api")
public class DocumentApiController extends BaseController {

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * The property value is concatenated directly before the index path, so on its own it must
     * form a valid URL prefix.
     */
    @Value("${spring.elasticsearch.uris}")
    private String elasticsearchUri;

    @GetMapping("/getIndex")
    @ResponseBody
    public AjaxResult getIndex() {
        System.out.println(DateUtils.getTime());
        // Elasticsearch "from" is a zero-based offset: the first 10 hits.
        HttpConfig config = HttpConfig.custom().url(elasticsearchUri + "/shanglifeecif.individual/_search?from=0&size=10");
        System.out.println(DateUtils.getTime());
        String jsonStr = null;
        try {
            jsonStr = HttpClientUtil.get(config);
            System.out.println(DateUtils.getTime());
        } catch (HttpProcessException e) {
            e.printStackTrace();
            return AjaxResult.error();
        }
        // The body is passed on unparsed as the success payload.
        return AjaxResult.success(jsonStr);
    }
}
