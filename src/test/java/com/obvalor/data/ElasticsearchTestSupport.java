/*
 * Shared base for the integration tests. A static block, run once per JVM when the first subclass
 * initializes, starts a one-node Elasticsearch cluster, installs an index template and bulk-loads
 * the fixture lines; Spring is then pointed at that node. Before each test two users are written
 * to the database, and helpers issue GET requests through MockMvc with the user_id header,
 * returning parsed JSON or CSV rows.
 */
package com.obvalor.data;

import cn.hutool.core.text.csv.CsvRow;
import cn.hutool.core.text.csv.CsvUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StreamUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * One real Elasticsearch 6.8.9 node for the test run (HTTP on 9251, data under target/), loaded with
 * src/test/resources/es-data.txt, and two users in the user database: one who sees all customers and
 * one of department D2.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ElasticsearchTestSupport {

    /**
     * Its department gets code "0", which SysDept documents as no department limit.
     */
    protected static final String ALL_USER = "9001";

    protected static final String DEPT_USER = "9002";

    /**
     * Must be the HTTP port the runner gives its single node, one above the base port 9250 set
     * below.
     */
    private static final String NODE_URI = "http://127.0.0.1:9251";

    /**
     * Matches {Y}, {Y-3} or {D+10}: group 1 is the unit, group 2 the optional signed offset.
     */
    private static final Pattern DATE_TOKEN = Pattern.compile("\\{([YD])([+-]\\d+)?}");

    static {
        try {
            // Starts from an empty data directory so documents from an earlier run never linger.
            FileSystemUtils.deleteRecursively(new File("target/es-test-node"));
            ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
            runner.build(ElasticsearchClusterRunner.newConfigs().basePath("target/es-test-node").numOfNode(1)
                    .baseHttpPort(9250).baseTransportPort(9350));
            runner.ensureYellow();
            loadData();
        } catch (Exception e) {
            // A failure here fails class initialization, so every test class extending this one
            // errors.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @DynamicPropertySource
    static void elasticsearch(DynamicPropertyRegistry registry) {
        // Points Spring's Elasticsearch client at the test node before the context starts.
        registry.add("spring.elasticsearch.uris", () -> NODE_URI);
    }

    private static void loadData() throws Exception {
        try (RestClient client = RestClient.builder(HttpHost.create(NODE_URI)).build()) {
            Request template = new Request("PUT", "/_template/shanglifeecif");
            // Installed before the bulk load so each shanglifeecif.* index it creates gets one
            // shard, no replica, no date guessing, and keyword mapping for every string, which
            // makes string fields match exactly.
            template.setJsonEntity("{\"index_patterns\":[\"shanglifeecif.*\"],"
                    + "\"settings\":{\"number_of_shards\":1,\"number_of_replicas\":0},"
                    + "\"mappings\":{\"default_type_\":{\"date_detection\":false,\"dynamic_templates\":[{\"strings\":"
                    + "{\"match_mapping_type\":\"string\",\"mapping\":{\"type\":\"keyword\"}}}]}}}");
            client.performRequest(template);

            String data = StreamUtils.copyToString(new ClassPathResource("es-data.txt").getInputStream(),
                    StandardCharsets.UTF_8);
            StringBuilder bulk = new StringBuilder();
            for (String line : data.split("\n")) {
                if (line.startsWith("#") || line.isEmpty()) {
                    continue;
                }
                // Each fixture line is "<index suffix> <id or -> <JSON>", and the limit of 3 keeps
                // spaces inside the JSON; for "cust 1 {...}" the action targets shanglifeecif.cust
                // with _id 1, while "-" lets Elasticsearch choose the id.
                String[] parts = line.split(" ", 3);
                bulk.append("{\"index\":{\"_index\":\"shanglifeecif.").append(parts[0])
                        .append("\",\"_type\":\"default_type_\"")
                        .append("-".equals(parts[1]) ? "" : ",\"_id\":\"" + parts[1] + "\"").append("}}\n")
                        .append(dates(parts[2])).append('\n');
            }
            // refresh=true makes the documents searchable as soon as the call returns.
            Request request = new Request("POST", "/_bulk?refresh=true");
            request.setJsonEntity(bulk.toString());
            String result = EntityUtils.toString(client.performRequest(request).getEntity());
            // The bulk call succeeds even when single items fail, so the errors flag is checked,
            // with the whole response as the message.
            assertEquals(false, JSON.parseObject(result).getBoolean("errors"), result);
        }
    }

    /** "{Y-n}" becomes this year less n, "{D-n}" today less n days */
    private static String dates(String text) {
        // Relative dates keep fixtures valid on any run day: "{Y-40}-05-01" gets the year forty
        // back, and "{D-10}" becomes the ISO date ten days ago.
        Matcher m = DATE_TOKEN.matcher(text);
        return m.replaceAll(r -> {
            int offset = r.group(2) == null ? 0 : Integer.parseInt(r.group(2));
            return "Y".equals(r.group(1)) ? String.valueOf(LocalDate.now().getYear() + offset)
                    : LocalDate.now().plusDays(offset).toString();
        });
    }

    @BeforeEach
    void users() {
        // Dept id equals user id; replace into rewrites both rows before every test, so a changed
        // row is restored.
        String[][] users = {{ALL_USER, "0"}, {DEPT_USER, "D2"}};
        for (String[] user : users) {
            jdbcTemplate.update("replace into sys_dept (dept_id, dept_code) values (?, ?)", user[0], user[1]);
            jdbcTemplate.update("replace into sys_user (user_id, dept_id) values (?, ?)", user[0], user[0]);
        }
    }

    /** GET as the user, params as name, value pairs; the JSON result */
    protected JSONObject getJson(String userId, String path, String... params) throws Exception {
        return JSON.parseObject(getText(userId, path, params));
    }

    /** GET a CSV export as the user that sees all; its rows, header first */
    protected List<CsvRow> getCsv(String path, String... params) throws Exception {
        String text = getText(ALL_USER, path, params);
        // The export must start with a BOM, which is stripped before the rows are parsed.
        assertEquals('\uFEFF', text.charAt(0));
        return CsvUtil.getReader().readFromStr(text.substring(1)).getRows();
    }

    private String getText(String userId, String path, String... params) throws Exception {
        MockHttpServletRequestBuilder request = get(path).header("user_id", userId);
        // Params come in name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        // Decoded as UTF-8 explicitly, so the Chinese text does not depend on the response's
        // declared charset.
        return mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }
}
