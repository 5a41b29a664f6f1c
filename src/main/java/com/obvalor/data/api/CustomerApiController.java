/*
 * Serves the customer list, detail, overview and CSV export endpoints by sending Elasticsearch
 * queries through the low-level RestClient and reshaping the JSON hits with fastjson into maps or
 * Customer rows. The endpoints that depend on the signed-in user first read that user's department
 * code through ISysUserService; an empty code or "0" means no restriction, and any other code adds
 * a salecom or policybelong filter to each query. The list and main export share
 * getCustomerListData, which builds one bool query. Every export pages through all hits with the
 * scroll API, clears the scroll, then hands rows to CsvUtil. The overview also totals premiums,
 * claims and insured amounts per category, and works out covered days by adjusting, sorting and
 * merging PolicyDate intervals in guaranteeDay. Failures inside the JSON endpoints' try blocks
 * become AjaxResult.error(), while the exports set HTTP 500.
 */
package com.obvalor.data.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvalor.common.core.utils.DateUtils;
import com.obvalor.common.core.utils.StringUtils;
import com.obvalor.common.core.utils.poi.CsvUtil;
import com.obvalor.common.core.web.domain.AjaxResult;
import com.obvalor.common.security.utils.SecurityUtils;
import com.obvalor.data.domain.Customer;
import com.obvalor.data.service.ISysUserService;
import com.obvalor.data.util.AddressResolutionUtil;
import com.obvalor.system.api.domain.SysUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.UriUtils;

/**
 * @program: ES服务端接口
 * @description: 客户列表详情
 */
@Controller
@RequestMapping("/customer")
public class CustomerApiController {

    /**
     * Static logger shared by all requests. It records entry and exit timestamps, skipped records
     * and the query text built for the list search.
     */
    private static Logger logger = LoggerFactory.getLogger(CustomerApiController.class);

    /**
     * Low-level Elasticsearch client. Every call is a raw HTTP request, and its body is parsed
     * back with fastjson, so index names, query strings and sort options are written out in each
     * URL.
     */
    @Autowired
    private RestClient restClient;

    /**
     * Looks up the signed-in user so that the user's department code can narrow which customers
     * and related records are returned.
     */
    @Autowired
    private ISysUserService userService;

    /**
     * 客户列表数据
     *
     * @param pageNum
     * @param pageSize
     * @return
     */
    @GetMapping(value = "/getCustomerList")
    @ResponseBody
    public AjaxResult getCustomerList(@RequestParam(defaultValue = "1") int pageNum,
                                      @RequestParam(defaultValue = "10") int pageSize,
                                      String education,
                                      String policybelong,
                                      String payS,
                                      String payE,
                                      String fadate,
                                      String productname,
                                      String insuredAmountS,
                                      String insuredAmountE,
                                      String ageS,
                                      String ageE,
                                      String gender,
                                      String sobirth,
                                      String NOVPolicy,
                                      String custtype,
                                      String SCustID,
                                      String custclass,
                                      String participantsDateS,
                                      String participantsDateE,
                                      String PIncomeS,
                                      String PIncomeE,
                                      String Insured,
                                      String lp,
                                      String yx,
                                      String gzgw,
                                      String zcgw,
                                      String name,
                                      String idcard,
                                      String mobile) {
        // The page number becomes a hit offset for getCustomerListData: pageNum 3 with pageSize 10
        // asks for from=20 and size=10, and pageNum 1 gives offset 0. Passing no scroll makes this
        // a single ordinary search. Any failure in the query, the parsing or the casts falls to
        // the catch, which returns AjaxResult.error() rather than a partial list.
        try {
            logger.info("进客户列表时间：" + DateUtils.getTime());

            // 获得数据
            JSONObject jsonObject = getCustomerListData((pageNum - 1) * pageSize,
                    pageSize,
                    true,
                    null,
                    education,
                    policybelong,
                    payS,
                    payE,
                    fadate,
                    productname,
                    insuredAmountS,
                    insuredAmountE,
                    ageS,
                    ageE,
                    gender,
                    sobirth,
                    NOVPolicy,
                    custtype,
                    SCustID,
                    custclass,
                    participantsDateS,
                    participantsDateE,
                    PIncomeS,
                    PIncomeE,
                    Insured,
                    lp,
                    yx,
                    gzgw,
                    zcgw,
                    name,
                    idcard,
                    mobile);
            // The search response nests the matching documents under hits.hits and the match count
            // under hits.total, so both are read from this one object.
            JSONObject hitsobject = (JSONObject) jsonObject.get("hits");

            // 解析数据
            JSONArray array = JSON.parseArray(hitsobject.get("hits").toString());
            // Raw lists and maps are used because each row is the document's own field set plus
            // the id, birthday and age keys that getSource adds.
            List listMap = new ArrayList();
            Map map = new HashMap();
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                Map mp = getSource(json);
                listMap.add(mp);
            }
            // The total is the server-reported match count for the whole query, not the number of
            // rows on this page, so the client can compute the page count from it.
            long total = hitsobject.getLong("total");
            map.put("list", listMap);
            map.put("total", total);

            logger.info("出客户列表时间：" + DateUtils.getTime());
            return AjaxResult.success(map);
        } catch (Exception e) {
            // Only the time is logged here; the stack trace goes to standard error through
            // printStackTrace, and the method then falls through to the error result.
            logger.info("列表报错时间：" + DateUtils.getTime());
            e.printStackTrace();

        }

        return AjaxResult.error();
    }

    /**
     * Turns one search hit into a flat map holding every _source field, an id and a derived age.
     * The id comes from the document's indid field when it exists and otherwise from the hit's
     * _id. The export loop also calls this and then overwrites birthday and age on the returned
     * map.
     */
    private Map getSource(JSONObject hit) {
        String idKey = "indid";
        // Parsing _source again as a plain Map gives a map of its own to which id, birthday and
        // age can be added without touching the hit.
        Map mp = JSON.parseObject(hit.getString("_source"), Map.class);
        if (mp.containsKey(idKey)) {
            mp.put("id", mp.get(idKey));
        } else {
            mp.put("id", hit.getString("_id"));
        }
        // Age
        Object birthday = mp.get("birthday");
        // A birthday in yyyy-MM-dd form yields the age through DateUtils.getAge. A missing or
        // unparseable birthday leaves both birthday and age as empty strings, so the client always
        // receives both keys.
        if (birthday != null) {
            try {
                mp.put("age", DateUtils.getAge(DateUtils.dateTime(DateUtils.YYYY_MM_DD, birthday.toString())));
            } catch (Exception e) {
                logger.warn(String.format("Failed to calendar age, birthday is [%s], birthday and age reset to empty.", birthday));
                mp.put("birthday", "");
                mp.put("age", "");
            }
        } else {
            mp.put("birthday", "");
            mp.put("age", "");
        }

        return mp;
    }

    /**
     * 客户详情
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/getCustomerById")
    @ResponseBody
    public AjaxResult getCustomerById(String id) {
        // Builds the detail response from five sources: the customer document, relationships,
        // claims, contracts and the contact timeline. Each comes from its own index and is keyed
        // by the scustid read from the customer document. Any exception, including one from the
        // user lookup or a field missing from the customer document, ends in AjaxResult.error().
        try {
            // 获取用户Id
            Long userId = SecurityUtils.getUserId();
            SysUser sysUser = userService.selectUserById(userId);
            // An empty string means no restriction. A department code of "0" is treated the same
            // as no code, so such users see every customer and every related record.
            String deptCode = "";
            if (StringUtils.isNotEmpty(sysUser.getDept().getDeptCode())) {
                if (!"0".equals(sysUser.getDept().getDeptCode())) {
                    deptCode = sysUser.getDept().getDeptCode();
                }
            }

            logger.info("进客户详情时间：" + DateUtils.getTime());
            Request scriptRequest;
            // The id is encoded as a single path segment, so characters such as a slash or
            // question mark stay part of the document id instead of changing the URL.
            scriptRequest = new Request("GET", "/shanglifeecif.individual/default_type_/" + UriUtils.encodePathSegment(id, StandardCharsets.UTF_8) + "?pretty=true");
            Response response = restClient.performRequest(scriptRequest);
            String result = EntityUtils.toString(response.getEntity());
            Map map = new HashMap();
            JSONObject jsonObject = JSON.parseObject(result);
            JSONObject source = JSON.parseObject(jsonObject.getString("_source"));
            // custtype decides below whether contracts are looked up by insured id or by applicant
            // id. A document without custtype makes the later trim throw, and the whole request
            // then returns the error result.
            String custtype = source.getString("custtype");
            String scustid = source.getString("scustid");

            // 客户详情解析
            Map mpInfo = getLables(jsonObject, deptCode);
            // getLables trims the customer's fields to what the user's department may see before
            // they are placed in custInfo.
            map.put("custInfo", mpInfo);

            // 关系图数据
            String lpqSearch = "indid1:" + scustid;
            // In these q strings %20 is an encoded space, so the server receives indid1:X AND
            // salecom:D and both terms must match. The request sets no size, so the server's
            // default page size limits how many relationships come back.
            if (StringUtils.isNotEmpty(deptCode)) {
                lpqSearch += "%20AND%20salecom:" + deptCode;
            }
            scriptRequest = new Request("GET",
                    "/shanglifeecif.indrelationship/_search?pretty=true&q=" + lpqSearch);

            response = restClient.performRequest(scriptRequest);
            result = EntityUtils.toString(response.getEntity());
            jsonObject = JSON.parseObject(result);
            JSONObject hitsobject = (JSONObject) jsonObject.get("hits");
            JSONArray array = JSON.parseArray(hitsobject.get("hits").toString());
            // 关系图转换数据
            Set<Map<String, String>> relationship = new HashSet<>();
            // Only relationship records that carry all seven fields are kept. The entries are
            // HashMaps, which compare by content, so two hits with identical values collapse into
            // one element of the set.
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                JSONObject shipSource = JSON.parseObject(json.getString("_source"));
                if (shipSource.containsKey("rstype")
                        && shipSource.containsKey("indid1")
                        && shipSource.containsKey("name1")
                        && shipSource.containsKey("role1")
                        && shipSource.containsKey("indid2")
                        && shipSource.containsKey("name2")
                        && shipSource.containsKey("role2")) {
                    Map<String, String> mp = new HashMap<>(8);
                    mp.put("rstype", shipSource.getString("rstype"));
                    mp.put("indid1", shipSource.getString("indid1"));
                    mp.put("name1", shipSource.getString("name1"));
                    mp.put("role1", shipSource.getString("role1"));
                    mp.put("indid2", shipSource.getString("indid2"));
                    mp.put("name2", shipSource.getString("name2"));
                    mp.put("role2", shipSource.getString("role2"));
                    relationship.add(mp);
                }
            }
            // The relationships are sent as a JSON array, and their order follows HashSet
            // iteration order, not the order of the hits.
            map.put("relationship", relationship);

            // 理赔事项
            lpqSearch = "lpscutid:" + scustid;
            // With a department the claim query is wrapped in parentheses. size=100 caps the list
            // at one hundred claims.
            if (StringUtils.isNotEmpty(deptCode)) {
                lpqSearch = "(lpscutid:" + scustid + "%20AND%20salecom:" + deptCode + ")";
            }
            scriptRequest = new Request("GET",
                    "/shanglifeecif.insuranceclaimthread/_search?size=100&pretty=true&q=" + lpqSearch);

            response = restClient.performRequest(scriptRequest);
            result = EntityUtils.toString(response.getEntity());
            jsonObject = JSON.parseObject(result);
            hitsobject = (JSONObject) jsonObject.get("hits");
            array = JSON.parseArray(hitsobject.get("hits").toString());
            List insuranceclaimthread = new ArrayList();
            // Each claim map starts with the hit's _id under id. putAll then copies the source
            // fields, so a source field named id would replace the hit id.
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                Map mp = new HashMap();
                mp.put("id", json.getString("_id"));
                mp.putAll(JSON.parseObject(json.getString("_source"), Map.class));
                insuranceclaimthread.add(mp);
            }
            map.put("insuranceclaimthread", insuranceclaimthread);

            // 合约信息
            if ("被保人".equals(custtype.trim())) {
                // 被保人
                String qSearch = "insuredscustid:" + scustid;
                // Insured customers are matched on insuredscustid. Every other custtype value,
                // after trimming, goes to the applicant branch and is matched on applicantscustid.
                // The department filter for contracts uses policybelong rather than salecom.
                if (StringUtils.isNotEmpty(deptCode)) {
                    qSearch = "(insuredscustid:" + scustid + "%20AND%20policybelong:" + deptCode + ")";
                }

                scriptRequest = new Request("GET",
                        "/shanglifeecif.insurancearrangement/_search?size=100&pretty=true&sort=padate:asc&q=" + qSearch);
            } else {
                // 投保人
                String qSearch = "applicantscustid:" + scustid;
                if (StringUtils.isNotEmpty(deptCode)) {
                    qSearch = "(applicantscustid:" + scustid + "%20AND%20policybelong:" + deptCode + ")";
                }

                scriptRequest = new Request("GET",
                        "/shanglifeecif.insurancearrangement/_search?size=100&pretty=true&sort=padate:asc&q=" + qSearch);
            }
            // Both query variants differ only in the id field. They sort contracts by padate
            // ascending and return at most one hundred.
            logger.info("合约信息请求参数" + scriptRequest.getEndpoint());
            response = restClient.performRequest(scriptRequest);
            result = EntityUtils.toString(response.getEntity());
            jsonObject = JSON.parseObject(result);
            hitsobject = (JSONObject) jsonObject.get("hits");
            array = JSON.parseArray(hitsobject.get("hits").toString());
            List insurancearrangement = new ArrayList();
            // Contracts are flattened the same way as claims: the hit id first, then the source
            // fields on top.
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                Map mp = new HashMap();
                mp.put("id", json.getString("_id"));
                mp.putAll(JSON.parseObject(json.getString("_source"), Map.class));
                insurancearrangement.add(mp);
            }
            map.put("insurancearrangement", insurancearrangement);


            // 接触信息
            String jcqSearch = "partyid:" + scustid;
            // Contact timeline entries are sorted by sdate ascending and capped at one hundred.
            // The department filter here uses salecom.
            if (StringUtils.isNotEmpty(deptCode)) {
                jcqSearch = "(partyid:" + scustid + "%20AND%20salecom:" + deptCode + ")";
            }
            scriptRequest = new Request("GET",
                    "/shanglifeecif.partytimeline/_search?size=100&pretty=true&sort=sdate:asc&q=" + jcqSearch);
            logger.info("接触信息请求参数:{}", scriptRequest.getEndpoint());
            response = restClient.performRequest(scriptRequest);
            result = EntityUtils.toString(response.getEntity());
            jsonObject = JSON.parseObject(result);
            hitsobject = (JSONObject) jsonObject.get("hits");
            array = JSON.parseArray(hitsobject.get("hits").toString());
            List partytimeline = new ArrayList();
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                Map mp = new HashMap();
                mp.put("id", json.getString("_id"));
                mp.putAll(JSON.parseObject(json.getString("_source"), Map.class));
                partytimeline.add(mp);
            }
            map.put("partytimeline", partytimeline);

            logger.info(scriptRequest.getEndpoint());
            logger.info("出客户详情时间：" + DateUtils.getTime());
            return AjaxResult.success(map);
        } catch (Exception e) {
            logger.info("客户详情报错时间：" + DateUtils.getTime());
            e.printStackTrace();
        }

        return AjaxResult.error();
    }

    /**
     * 客户概览
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/getCustomerOverViewById")
    @ResponseBody
    public AjaxResult getCustomerOverViewById(String id) {
        // 获取用户Id
        Long userId = SecurityUtils.getUserId();
        // The user lookup runs before the try block, so a failure here propagates out of the
        // method instead of producing AjaxResult.error().
        SysUser sysUser = userService.selectUserById(userId);
        // Here no restriction is represented by null rather than by an empty string; a code of "0"
        // again means unrestricted.
        String deptCode = null;

        if (StringUtils.isNotEmpty(sysUser.getDept().getDeptCode())) {
            if (!"0".equals(sysUser.getDept().getDeptCode())) {
                deptCode = sysUser.getDept().getDeptCode();
            }
        }

        // Builds the overview from five parts: customer fields from getLables, premium totals and
        // a twelve-month chart from the customer's contracts as applicant, a claim summary,
        // covered-day figures, and insured amounts for six fixed categories.
        try {
            logger.info("进客户概览时间：" + DateUtils.getTime());

            Request scriptRequest;
            scriptRequest = new Request("GET", "/shanglifeecif.individual/default_type_/" + UriUtils.encodePathSegment(id, StandardCharsets.UTF_8) + "?pretty=true");
            Response response = restClient.performRequest(scriptRequest);
            String result = EntityUtils.toString(response.getEntity());
            Map map = new HashMap();
            JSONObject jsonObject = JSON.parseObject(result);
            JSONObject source = JSON.parseObject(jsonObject.getString("_source"));
            String scustid = source.getString("scustid");

            // 客户详情解析拼接
            Map mpInfo = getLables(jsonObject, deptCode);

            // 合约信息
            String jcqSearch = "applicantscustid:" + scustid;
            // Unlike the detail view, contracts here are always looked up by applicantscustid,
            // whatever the custtype. Results come sorted by padate ascending, which the loop below
            // relies on.
            if (StringUtils.isNotEmpty(deptCode)) {
                jcqSearch = "(applicantscustid:" + scustid + "%20AND%20policybelong:" + deptCode + ")";
            }
            scriptRequest = new Request("GET",
                    "/shanglifeecif.insurancearrangement/_search?size=100&pretty=true&sort=padate:asc&q=" + jcqSearch);
            logger.info("insurancearrangement:{}", scriptRequest.getEndpoint());

            response = restClient.performRequest(scriptRequest);
            result = EntityUtils.toString(response.getEntity());
            jsonObject = JSON.parseObject(result);
            JSONObject hitsobject = (JSONObject) jsonObject.get("hits");
            JSONArray array = JSON.parseArray(hitsobject.get("hits").toString());


            // The pattern ######0.0 prints at least one integer digit and exactly one decimal,
            // with no grouping: 1234.56 becomes "1234.6" and 0 becomes "0.0". Every money figure
            // in the response goes through it.
            DecimalFormat df = new DecimalFormat("######0.0");
            double prem = 0d; // 已实收保费
            double sumprem = 0d; // 累积保费
            // This total grows in three cases below: a regular payment dated after today but
            // outside the current year; a final-period payment falling in a later year but within
            // one year from now; and a single payment whose padate is in the current year.
            double handedinprem = 0d; // 应交未交保费

            // 预期保费和实收保费图表数据
            Map expectedData = new HashMap(); // 预期保费
            // Slot m-1 holds the value for month m. Both arrays start at "0" for every month and
            // always receive the same figure, so the expected and actual series are equal.
            String[] edata = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
            expectedData.put("name", "");
            Map actaulData = new HashMap(); // 实收保费
            String[] adata = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
            actaulData.put("name", "");
            // The labels 1 to 12 line up with the twelve array slots by position.
            List xaxisData = new ArrayList(); // x轴数据
            xaxisData.add("1");
            xaxisData.add("2");
            xaxisData.add("3");
            xaxisData.add("4");
            xaxisData.add("5");
            xaxisData.add("6");
            xaxisData.add("7");
            xaxisData.add("8");
            xaxisData.add("9");
            xaxisData.add("10");
            xaxisData.add("11");
            xaxisData.add("12");

            // 首次保单保险期（首次开票日至今历史累计保险期间天数）
            long insureDay = 0l;
            // 保险持续保障天数（历史累计）
            int guaranteeDay = 0;

            // 险种大类
            Map<String, Object> majorCategorie = new HashMap<>();
            // Running monthly totals, keyed by the month number as text ("1" to "12"). Each total
            // is stored as the formatted one-decimal string and parsed back on every addition.
            Map mpremMap = new HashMap();
            int firstDate = 1;
            Date date = new Date();
            // nextYearTime is exactly one year after now. It is the upper bound for final-period
            // payments counted as due.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // 获取一年后的时间
            cal.add(Calendar.YEAR, 1);
            Date nextYearTime = cal.getTime();
            // 当前日期
            String currentDateTime = DateUtils.parseDateToStr(DateUtils.YYYY_MM_DD, date);
            // 当前年份
            String currentYear = DateUtils.parseDateToStr(DateUtils.YYYY, date);

            // 无效保单号
            Set<String> noivpolicyset = new HashSet<>();
            // 有效保单号
            Set<String> novpolicyset = new HashSet<>();


            logger.info("getCustomerOverViewById:{}", array.toJSONString());

            // Intervals collected here feed guaranteeDay, together with the cancellation records
            // gathered after the claims query.
            List<PolicyDate> policyDates = new ArrayList<>();
            // Names of the source fields read for each contract. A PolicyDate is built only when
            // all six are present.
            String contno = "policyno";
            String startDate = "pindate";
            String endDate = "pmdate";
            String padateKey = "padate";
            String agrmntageKey = "agrmntage";
            String policystate = "policystate";

            // The hits arrive sorted by padate ascending, so i == 0 is the contract with the
            // earliest padate.
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                JSONObject _source = (JSONObject) json.get("_source");

                if (_source.containsKey(contno) && _source.containsKey(startDate) &&
                        _source.containsKey(endDate) && _source.containsKey(padateKey) &&
                        _source.containsKey(agrmntageKey) && _source.containsKey(policystate)) {
                    // getDate and getInteger convert the fields. An unparseable date, or a null
                    // agrmntage unboxed into the int parameter, throws; the record is then logged
                    // and gets no interval, but its premiums are still counted below.
                    try {
                        policyDates.add(new PolicyDate(_source.getString(contno),
                                _source.getDate(startDate),
                                _source.getDate(endDate),
                                _source.getDate(padateKey),
                                _source.getString(policystate),
                                _source.getInteger(agrmntageKey)));
                    } catch (Exception e) {
                        logger.warn(String.format("Failed to instance PolicyDate, %s: [%s], %s: [%s], %s: [%s], %s: [%s], %s: [%s], %s: [%s]",
                                contno, _source.get(contno),
                                startDate, _source.get(startDate),
                                endDate, _source.get(endDate),
                                padateKey, _source.get(padateKey),
                                policystate, _source.get(policystate),
                                agrmntageKey, _source.get(agrmntageKey)
                        ));
                    }

                } else {

                    // A contract missing any of the six fields gets no interval. It still counts
                    // toward the premium totals, the chart and the policy-number sets.
                    logger.info(String.format("Failed to instance PolicyDate, must be '%s', '%s', '%s', '%s', '%s', '%s', _source: [%s]",
                            contno,
                            startDate,
                            endDate,
                            padateKey,
                            policystate,
                            agrmntageKey,
                            _source.toJSONString()));
                }

                // 首次保单保险期（首次开票日至今历史累计保险期间天数）
                Date padate = _source.getDate("padate");
                // insureDay counts the days from the earliest contract's padate to now. It is
                // later shown as years and days and serves as the upper limit for the guaranteeDay
                // figure.
                if (i == 0) {
                    insureDay = DateUtils.getDateDifDay(new Date(), padate);
                }

                // 根据保单状态筛选有效保单
                if ("有效".equals(_source.getString("policystate"))) {
                    // The sets count distinct policy numbers, so several hits for one policy
                    // number count once.
                    novpolicyset.add(_source.getString("policyno"));

                    // 累积保费
                    if (_source.containsKey("sumprem")) {
                        // sumprem adds the sumprem of every effective contract, whatever its
                        // payment mode.
                        sumprem += _source.getDouble("sumprem");
                    }

                    // 已实收期缴保费
                    if (_source.containsKey("prem")) {
                        // 判断是否趸缴:
                        if (!"趸缴".equals(_source.getString("payment"))) {
                            // 非趸缴
                            String norenewal = _source.getString("norenewal") == null ? "" : _source.getString("norenewal").trim();
                            // A missing norenewal or payendyear becomes an empty string. When both
                            // are missing they compare equal, which selects the final-period rules
                            // below.
                            String payendyear = _source.getString("payendyear") == null ? "" : _source.getString("payendyear").trim();
                            // A regular contract without npdate adds nothing to prem or
                            // handedinprem, though it still feeds the monthly chart.
                            if (_source.containsKey("npdate")) {
                                Date npdate = _source.getDate("npdate");
                                // 交费日期字符串形式
                                String npDateStr = DateUtils.parseDateToStr("yyyy-MM-dd", npdate);
                                // The dates are compared as text. Strings in yyyy-MM-dd form sort
                                // in date order, so a compareTo with currentDateTime above zero
                                // means after today. A non-final-period payment dated after today
                                // and not in the current year is added to handedinprem on top of
                                // prem; one dated later this year adds only to prem.
                                String npDateStrYear = DateUtils.parseDateToStr("yyyy", npdate);
                                // Regular contracts outside their final period always add to prem.
                                // In the final period (norenewal equals payendyear) they add only
                                // when npdate's year is the year after the current one. Example:
                                // in year Y, with norenewal "5" and payendyear "5", an npdate in
                                // Y+1 counts and an npdate in Y does not.
                                if (!norenewal.equals(payendyear)
                                        || (norenewal.equals(payendyear)
                                        && Integer.parseInt(npDateStrYear) - 1 == Integer.parseInt(currentYear))
                                ) {
                                    // 已实收保费=已实收保费+记录费用
                                    prem += _source.getDouble("prem");

                                    // A final-period payment that was just counted is also due
                                    // when its npdate lies in a later year but less than one year
                                    // from now.
                                    if (norenewal.equals(payendyear)
                                            && nextYearTime.getTime() > npdate.getTime()
                                            && Integer.parseInt(npDateStrYear) > Integer.parseInt(currentYear)
                                    ) {
                                        // 应交未交=应交未交+记录费用
                                        handedinprem += _source.getDouble("prem");
                                    }
                                }

                                // 交费日期在当前日期之后且不在当年时计入应交未交
                                if (!norenewal.equals(payendyear)
                                        && npDateStr.compareTo(currentDateTime) > 0
                                        && !npDateStrYear.equals(currentYear)
                                ) {
                                    // 应交未交保费=应交未交保费+记录费用
                                    handedinprem += _source.getDouble("prem");
                                }
                            }


                            // 预期保费
                            String m = DateUtils.parseDateToStr("M", padate);

                            // 允许同一月份多条保单
                            if (mpremMap.containsKey(m)) {
                                // A second contract with the same padate month adds to that month.
                                // Premiums 100 and then 50.5 give "100.0" and then "150.5" in the
                                // map and in both chart arrays.
                                double tprem = Double.parseDouble(mpremMap.get(m).toString());
                                tprem += _source.getDouble("prem");

                                mpremMap.put(m, df.format(tprem));
                                edata[Integer.parseInt(m) - 1] = df.format(tprem);
                                adata[Integer.parseInt(m) - 1] = df.format(tprem);
                            } else {
                                // The first contract for a month sets the slot directly. The "M"
                                // format has no leading zero, so month "3" maps to index 2.
                                mpremMap.put(m, df.format(_source.getDouble("prem")));
                                edata[Integer.parseInt(m) - 1] = df.format(_source.getDouble("prem"));
                                adata[Integer.parseInt(m) - 1] = df.format(_source.getDouble("prem"));
                            }
                        } else {
                            // 趸缴
                            if ("趸缴".equals(_source.getString("payment"))) {
                                // 当前日期年份
                                if (currentYear.equals(DateUtils.parseDateToStr("yyyy", padate))) {
                                    // A single-payment contract whose padate is in the current
                                    // year adds its prem to both prem and handedinprem. One from
                                    // an earlier year adds to neither.
                                    prem += _source.getDouble("prem");

                                    // 应交未交=应交未交+记录费用
                                    handedinprem += _source.getDouble("prem");
                                }

                            }
                        }
                    }


                    // 险种大类汇总
                    String risk_categories_name = _source.getString("risk_categories_name");
                    // Insured amounts (risk) are summed per risk_categories_name. A category is
                    // created only by a contract that has both a risk value and a non-empty name;
                    // after that, contracts without risk leave its total unchanged.
                    if (majorCategorie.containsKey(risk_categories_name)) {
                        double risk = Double.parseDouble(majorCategorie.get(risk_categories_name).toString());
                        if (_source.containsKey("risk")) {
                            risk += _source.getDouble("risk");
                        }
                        majorCategorie.put(risk_categories_name, risk);
                    } else {
                        if (_source.containsKey("risk") && StringUtils.isNotEmpty(risk_categories_name)) {
                            majorCategorie.put(risk_categories_name, _source.getDouble("risk"));
                        }
                    }
                } else {
                    // 根据保单状态筛选出无效保单
                    if ("终止".equals(_source.getString("policystate"))) {
                        String norenewal = _source.getString("norenewal") == null ? "" : _source.getString("norenewal").trim();
                        String payendyear = _source.getString("payendyear") == null ? "" : _source.getString("payendyear").trim();
                        Date pmdate = _source.getDate("pmdate"); // 保单终止日期
                        Integer agrmntage = _source.getInteger("agrmntage"); // 保险期限
                    }
                    // Every non-effective contract with a non-null policystate counts as invalid.
                    // One whose policystate is null is counted in neither set.
                    if (null != _source.getString("policystate")) {
                        noivpolicyset.add(_source.getString("policyno"));
                    }

                }
            }

            // The counts of distinct invalid and valid policy numbers are written into the
            // customer map that is returned as custInfo.
            mpInfo.put("noivpolicy", noivpolicyset.size());
            mpInfo.put("novpolicy", novpolicyset.size());

            expectedData.put("data", edata);
            actaulData.put("data", adata);
            // The chart payload holds the month labels and the two twelve-value series, keyed by
            // the names the client reads.
            Map lineBarChartData = new HashMap(); // 图表数据
            lineBarChartData.put("expectedData", expectedData);
            lineBarChartData.put("actaulData", actaulData);
            lineBarChartData.put("xaxisData", xaxisData);

            map.put("lineBarChartData", lineBarChartData);


            // 理赔事项
            String lpqSearch = "lpscutid:" + scustid;
            if (StringUtils.isNotEmpty(deptCode)) {
                lpqSearch = "(lpscutid:" + scustid + "%20AND%20salecom:" + deptCode + ")";
            }
            scriptRequest = new Request("GET",
                    "/shanglifeecif.insuranceclaimthread/_search?size=100&pretty=true&q=" + lpqSearch);

            response = restClient.performRequest(scriptRequest);
            result = EntityUtils.toString(response.getEntity());
            jsonObject = JSON.parseObject(result);
            hitsobject = (JSONObject) jsonObject.get("hits");
            array = JSON.parseArray(hitsobject.get("hits").toString());
            // Only a summary of the claims leaves this method: whether any claim exists, the
            // summed ccamt, and the distinct accident types joined with commas. The collected
            // claim sources are used only for their count.
            Map insuranceclaimthread = new HashMap();
            List insuranceclaimthreads = new ArrayList();
            // 理赔金额
            double claimAmount = 0d;
            // 事故类型
            Set<String> claimTypeSet = new HashSet<>();

            for (int i = 0; i < array.size(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                JSONObject claimSource = JSON.parseObject(json.getString("_source"));
                // Claims without ccamt add nothing. The query returns at most one hundred claims,
                // so the amount covers only those.
                if (claimSource.containsKey("ccamt")) {
                    claimAmount += claimSource.getDouble("ccamt");
                }
                claimTypeSet.add(claimSource.getString("accidenttype"));
                insuranceclaimthreads.add(claimSource);
            }
            insuranceclaimthread.put("isClaim", insuranceclaimthreads.size() > 0 ? "是" : "否");
            insuranceclaimthread.put("claimAmount", df.format(claimAmount));
            insuranceclaimthread.put("claimType", String.join(",", claimTypeSet));
            map.put("insuranceclaimthread", insuranceclaimthread);


            mpInfo.put("prem", df.format(prem));
            mpInfo.put("sumprem", df.format(sumprem));
            mpInfo.put("handedinprem", df.format(handedinprem));

            // Days are split into years of 365 days plus the remaining days: 800 days shows as
            // "2年70天".
            mpInfo.put("insureDay", insureDay / 365 + "年" + insureDay % 365 + "天");

            // 取消保单的数据
            String tbcustomerinfoSearch = "scustid:" + scustid;
            // Cancellation records come from tbcustomerinfo by scustid. They are sorted by sdate
            // ascending and capped at one hundred.
            if (StringUtils.isNotEmpty(deptCode)) {
                tbcustomerinfoSearch = "(scustid:" + scustid + "%20AND%20salecom:" + deptCode + ")";
            }
            scriptRequest = new Request("GET",
                    "/shanglifeecif.tbcustomerinfo/_search?pretty=true&sort=sdate:asc&size=100&q=" + tbcustomerinfoSearch);

            response = restClient.performRequest(scriptRequest);
            result = EntityUtils.toString(response.getEntity());
            jsonObject = JSON.parseObject(result);
            hitsobject = (JSONObject) jsonObject.get("hits");
            array = JSON.parseArray(hitsobject.get("hits").toString());

            // Each cancellation record becomes a three-field PolicyDate. Its contno is matched
            // against contract numbers in modifyDate, and its dates then replace the contract's
            // dates.
            List<PolicyDate> cancelPolicyDates = new ArrayList<>();
            Date fSdate = null;
            Date fEdate = null;

            for (int i = 0; i < array.size(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                JSONObject tbSource = JSON.parseObject(json.getString("_source"));
                if (tbSource.containsKey("contno")
                        && tbSource.containsKey("sdate")
                        && tbSource.containsKey("edate")
                ) {
                    // A record whose dates fail to parse is logged and left out, so the matching
                    // contract keeps its own dates.
                    try {
                        cancelPolicyDates.add(new PolicyDate(tbSource.getString("contno"),
                                tbSource.getDate("sdate"),
                                tbSource.getDate("edate"))
                        );
                    } catch (Exception e) {
                        logger.warn(String.format("Failed to instance PolicyDate, contno: [%s], sdate: [%s], edate: [%s]",
                                tbSource.get("contno"),
                                tbSource.get("sdate"),
                                tbSource.get("edate")));
                    }

                } else {
                    logger.info("Failed to instance PolicyDate, must be 'contno', 'sdate', 'edate', _source: " + tbSource.toJSONString());
                }
            }

            // 计算有效保障天数
            guaranteeDay = guaranteeDay(policyDates, cancelPolicyDates);

            // 保险持续保障天数不应大于首次保单保险期
            mpInfo.put("guaranteeDay", (guaranteeDay > insureDay) ? insureDay + "天" : guaranteeDay + "天");

            // guaranteeDay has been capped at insureDay before this point: with 500 covered days
            // and 400 insured days the text is "400天".
            map.put("custInfo", mpInfo);

            // 投保险种汇总
            Map riskMap = new HashMap();
            // The six fixed categories default to the text "0". A matching category from the
            // contracts replaces its value with the Double total, and any category name outside
            // these six is dropped.
            riskMap.put("人寿保险", "0");
            riskMap.put("新型寿险", "0");
            riskMap.put("意外伤害保险", "0");
            riskMap.put("医疗险", "0");
            riskMap.put("重疾保险", "0");
            riskMap.put("年金保险", "0");

            // 从查询的保险合同数据匹配到数组
            for (String key : majorCategorie.keySet()) {
                if (riskMap.containsKey(key)) {
                    riskMap.put(key, majorCategorie.get(key));
                }
            }

            map.put("majorCategorie", riskMap);
            logger.info("出客户概览时间：" + DateUtils.getTime());
            return AjaxResult.success(map);
        } catch (Exception e) {
            logger.info("客户概览报错时间：" + DateUtils.getTime());
            e.printStackTrace();
        }

        return AjaxResult.error();
    }

    /**
     * Writes every customer matching the same filters as the list as a CSV download. It opens a
     * scroll of 10000 hits per batch through getCustomerListData, maps each hit to a Customer row,
     * and pulls further batches until one comes back empty. It then clears the scroll and passes
     * the header map and the rows to CsvUtil. A failure anywhere sets status 500 instead of
     * writing the file.
     */
    @GetMapping(value = "/export")
    public void export(HttpServletResponse response, HttpServletRequest request,
                       String education,
                       String policybelong,
                       String payS,
                       String payE,
                       String fadate,
                       String productname,
                       String insuredAmountS,
                       String insuredAmountE,
                       String ageS,
                       String ageE,
                       String gender,
                       String sobirth,
                       String NOVPolicy,
                       String custtype,
                       String SCustID,
                       String custclass,
                       String participantsDateS,
                       String participantsDateE,
                       String PIncomeS,
                       String PIncomeE,
                       String Insured,
                       String lp,
                       String yx,
                       String gzgw,
                       String zcgw,
                       String name,
                       String idcard,
                       String mobile) {
        try {
            logger.info("导出进时间：" + DateUtils.getTime());

            // 根据条件查询
            JSONObject jsonObject = getCustomerListData(0,
                    10000,
                    false,
                    "5m",
                    education,
                    policybelong,
                    payS,
                    payE,
                    fadate,
                    productname,
                    insuredAmountS,
                    insuredAmountE,
                    ageS,
                    ageE,
                    gender,
                    sobirth,
                    NOVPolicy,
                    custtype,
                    SCustID,
                    custclass,
                    participantsDateS,
                    participantsDateE,
                    PIncomeS,
                    PIncomeE,
                    Insured,
                    lp,
                    yx,
                    gzgw,
                    zcgw,
                    name,
                    idcard,
                    mobile);

            // 解析hits
            JSONObject hitsobject = (JSONObject) jsonObject.get("hits");
            // 解析hits.hits
            JSONArray array = JSON.parseArray(hitsobject.get("hits").toString());
            // Every batch is accumulated here before anything is written, so memory use grows with
            // the number of matches.
            List<Customer> customers = new ArrayList<>();

            // 通过scrollId获取数据滚动
            String scroll_id = jsonObject.getString("_scroll_id");
            // The scroll body is built once from the first response's _scroll_id and reused for
            // every follow-up request; each request renews the 5m keep-alive.
            NStringEntity entity = new NStringEntity("{\n" +
                    "  \"scroll_id\": \"" + scroll_id + "\",\n" +
                    "  \"scroll\": \"5m\"\n" +
                    "}", ContentType.APPLICATION_JSON);


            // The loop ends only when a scroll page returns no hits. A first response with no hits
            // goes straight to clearing the scroll and writes a file with only the header row.
            while (array.size() != 0) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject json = (JSONObject) array.get(i);
                    // getSource supplies mp. Only its keys are used below, to decide which
                    // identity document type and customer class to show.
                    Map mp = getSource(json);
                    Customer customer = new Customer();
                    JSONObject jsonOb = JSON.parseObject(json.getString("_source"));
                    // The leading tab keeps spreadsheet programs from reading the value as a
                    // number or date. The same prefix is used for the birth date and the identity
                    // number below.
                    customer.setScustId("\t" + jsonOb.getString("scustid"));
                    customer.setCustId(jsonOb.getString("custid"));
                    customer.setName(jsonOb.getString("name"));
                    // Gender "0" maps to 男; any other value, including a missing one, maps to 女.
                    customer.setSex("0".equals(jsonOb.getString("gender")) ? "男" : "女");
                    customer.setCustType(jsonOb.getString("custtype"));
                    customer.setEducation(jsonOb.getString("education"));
                    // A customer counts as valid when label91 is empty or missing, and as invalid
                    // otherwise.
                    customer.setVaild(StringUtils.isEmpty(jsonOb.getString("label91")) ? "有效" : "无效");
                    customer.setpIncome(jsonOb.getString("pincome"));
                    customer.setNum(jsonOb.getString("label25"));
                    String ral = jsonOb.getString("ral");
                    if (StringUtils.isNotBlank(ral)) {
                        // The province is taken from the first entry AddressResolutionUtil returns
                        // for the ral address. No result leaves it unset.
                        List<Map> list = AddressResolutionUtil.addressResolution(ral);
                        if (list != null && list.size() > 0) {
                            customer.setProvince(list.get(0).get("province").toString());
                        }
                    }
                    // Age and birth date are filled only for a birthday in yyyy-MM-dd form;
                    // otherwise both stay unset in the row.
                    if (DateUtils.isDate(DateUtils.YYYY_MM_DD, jsonOb.getString("birthday"))) {
                        String birthday = jsonOb.getString("birthday");
                        mp.put("birthday", birthday);
                        mp.put("age", DateUtils.getAge(DateUtils.dateTime(DateUtils.YYYY_MM_DD, birthday)));
                        customer.setBirthDay("\t" + birthday);
                        customer.setAge(DateUtils.getAge(DateUtils.dateTime(DateUtils.YYYY_MM_DD, birthday)));
                    }
                    // The first identity field present, in the order idcard, passport, dlicense,
                    // otheridnumber, sets the document type. Its last six characters are masked,
                    // so "AB1234567" becomes "AB1******", and a value of six characters or fewer
                    // becomes "******".
                    if (mp.containsKey("idcard")) {
                        customer.setIdType("身份证");
                        String idCard = jsonOb.getString("idcard");
                        if (idCard.length() > 6) {
                            customer.setIdCard("\t" + idCard.replace(idCard.substring(idCard.length() - 6), "******"));

                        } else {
                            customer.setIdCard("\t******");
                        }

                    } else if (mp.containsKey("passport")) {
                        customer.setIdType("护照");
                        String passport = jsonOb.getString("passport");
                        if (passport.length() > 6) {
                            customer.setIdCard("\t" + passport.replace(passport.substring(passport.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("dlicense")) {
                        customer.setIdType("驾驶证");
                        String dlicense = jsonOb.getString("dlicense");
                        if (dlicense.length() > 6) {
                            customer.setIdCard("\t" + dlicense.replace(dlicense.substring(dlicense.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("otheridnumber")) {
                        customer.setIdType("其它证件类型");
                        String otheridnumber = jsonOb.getString("otheridnumber");
                        if (otheridnumber.length() > 6) {
                            customer.setIdCard("\t" + otheridnumber.replace(otheridnumber.substring(otheridnumber.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    }
                    // custclass codes 1 to 4 map to four tiers. Any other code, or no custclass
                    // field, shows 无.
                    if (mp.containsKey("custclass")) {
                        String custclazz = jsonOb.getString("custclass");
                        if (custclazz.equals("1")) {
                            customer.setCustClass("钻石");
                        } else if (custclazz.equals("2")) {
                            customer.setCustClass("白金");
                        } else if (custclazz.equals("3")) {
                            customer.setCustClass("黄金");
                        } else if (custclazz.equals("4")) {
                            customer.setCustClass("普通");
                        } else {
                            customer.setCustClass("无");
                        }
                    } else {
                        customer.setCustClass("无");
                    }
                    customers.add(customer);
                }

                Request scriptRequest;
                // Fetches the next batch for the same scroll. Its response replaces jsonObject and
                // array, which the while condition then tests.
                scriptRequest = new Request("GET", "/_search/scroll");
                scriptRequest.setEntity(entity);

                Response responseData = restClient.performRequest(scriptRequest);

                String result = EntityUtils.toString(responseData.getEntity());
                jsonObject = JSON.parseObject(result);
                hitsobject = (JSONObject) jsonObject.get("hits");
                array = JSON.parseArray(hitsobject.get("hits").toString());
            }
            // Clearing the scroll frees the server-side context before the 5m timeout. This step
            // is reached only when every batch was read without an exception.
            restClient.performRequest(new Request("DELETE", "/_search/scroll/" + scroll_id));


            // LinkedHashMap keeps insertion order. The keys match the Customer properties set
            // above, and the values are the column titles.
            Map<String, String> header = new LinkedHashMap<>();
            header.put("scustId", "核心客户号");
            header.put("custId", "客户号");
            header.put("name", "姓名");
            header.put("idType", "证件类型");
            header.put("idCard", "证件号码");
            header.put("sex", "性别");
            header.put("age", "年龄");
            header.put("birthDay", "出生日期");
            header.put("custClass", "客户等级");
            header.put("custType", "客户类型");
            header.put("province", "省份");
            header.put("education", "学历");
            header.put("vaild", "是否有效客户");
            header.put("pIncome", "年收入(万)");
            header.put("num", "保单件数");
            CsvUtil.export(request, response, "customer", header, customers);
            logger.info("导出出时间：" + DateUtils.getTime());
        } catch (Exception e) {
            logger.info("导出出错：" + DateUtils.getTime());
            e.printStackTrace();
            // Sets 500 after logging, so the client sees a failure rather than an empty successful
            // response.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Exports records of the samecustomer index with sametype 0, sorted by name, as a six-column
     * CSV, using the same scroll loop as export. Each row carries scustid, name, sex, birth date
     * and a masked identity number, with the document type chosen in the same order as in export.
     */
    @GetMapping(value = "/exportSameZero")
    public void exportSameZero(HttpServletResponse response, HttpServletRequest request) {
        logger.info("导出四要素进时间：" + DateUtils.getTime());
        try {
            Request scriptRequest;
            // The whole query is fixed in the URL: sametype 0, 10000 hits per batch and a 5m
            // scroll.
            scriptRequest = new Request("GET",
                    "/shanglifeecif.samecustomer/_search?sort=name:asc&q=sametype:0&size=10000&scroll=5m");

            Response responseData = restClient.performRequest(scriptRequest);

            String result = EntityUtils.toString(responseData.getEntity());
            JSONObject jsonObject = JSON.parseObject(result);

            JSONObject hitsobject = (JSONObject) jsonObject.get("hits");
            JSONArray array = JSON.parseArray(hitsobject.get("hits").toString());
            List<Customer> customers = new ArrayList<>();

            String scroll_id = jsonObject.getString("_scroll_id");
            NStringEntity entity = new NStringEntity("{\n" +
                    "  \"scroll_id\": \"" + scroll_id + "\",\n" +
                    "  \"scroll\": \"5m\"\n" +
                    "}", ContentType.APPLICATION_JSON);


            while (array.size() != 0) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject json = (JSONObject) array.get(i);
                    // mp holds _id plus the source fields. Only its keys are used, to pick the
                    // identity document type.
                    Map mp = new HashMap();
                    Customer customer = new Customer();

                    mp.put("id", json.getString("_id"));

                    JSONObject jsonOb = JSON.parseObject(json.getString("_source"));
                    mp.putAll(JSON.parseObject(json.getString("_source"), Map.class));
                    customer.setScustId("\t" + jsonOb.getString("scustid"));
                    customer.setName(jsonOb.getString("name"));
                    customer.setSex("0".equals(jsonOb.getString("gender")) ? "男" : "女");
                    if (DateUtils.isDate(DateUtils.YYYY_MM_DD, jsonOb.getString("birthday"))) {
                        String birthday = jsonOb.getString("birthday");
                        mp.put("birthday", birthday);
                        customer.setBirthDay("\t" + birthday);
                        customer.setAge(DateUtils.getAge(DateUtils.dateTime(DateUtils.YYYY_MM_DD, jsonOb.getString("birthday"))));
                    }
                    if (mp.containsKey("idcard")) {
                        customer.setIdType("身份证");
                        String idcard = jsonOb.getString("idcard");
                        if (idcard.length() > 6) {
                            customer.setIdCard("\t" + idcard.replace(idcard.substring(idcard.length() - 6), "******"));

                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("passport")) {
                        customer.setIdType("护照");
                        String passport = jsonOb.getString("passport");
                        if (passport.length() > 6) {
                            customer.setIdCard("\t" + passport.replace(passport.substring(passport.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("dlicense")) {
                        customer.setIdType("驾驶证");
                        String dlicense = jsonOb.getString("dlicense");
                        if (dlicense.length() > 6) {
                            customer.setIdCard("\t" + dlicense.replace(dlicense.substring(dlicense.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("otheridnumber")) {
                        customer.setIdType("其它证件类型");
                        String otheridnumber = jsonOb.getString("otheridnumber");
                        if (otheridnumber.length() > 6) {
                            customer.setIdCard("\t" + otheridnumber.replace(otheridnumber.substring(otheridnumber.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    }

                    customers.add(customer);
                }

                scriptRequest = new Request("GET", "/_search/scroll");
                scriptRequest.setEntity(entity);

                responseData = restClient.performRequest(scriptRequest);

                result = EntityUtils.toString(responseData.getEntity());
                jsonObject = JSON.parseObject(result);
                hitsobject = (JSONObject) jsonObject.get("hits");
                array = JSON.parseArray(hitsobject.get("hits").toString());
            }
            // Releases the scroll context once all batches have been read.
            restClient.performRequest(new Request("DELETE", "/_search/scroll/" + scroll_id));

            // The header has six columns, without the customer number, class, province and
            // validity columns of the main export.
            Map<String, String> header = new LinkedHashMap<>();
            header.put("scustId", "核心客户号");
            header.put("name", "姓名");
            header.put("idType", "证件类型");
            header.put("idCard", "证件号码");
            header.put("sex", "性别");
            header.put("birthDay", "出生日期");
            CsvUtil.export(request, response, "customer", header, customers);
            logger.info("导出四要素出时间：" + DateUtils.getTime());
        } catch (Exception e) {
            logger.info("导出四要素出错：" + DateUtils.getTime());
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Same flow as exportSameZero for sametype 1, sorted by name, then gender, then birthday, so
     * rows sharing those values sit together.
     */
    @GetMapping(value = "/exportSameOne")
    public void exportSameOne(HttpServletResponse response, HttpServletRequest request) {
        logger.info("导出三要素进时间：" + DateUtils.getTime());

        try {
            Request scriptRequest;
            scriptRequest = new Request("GET",
                    "/shanglifeecif.samecustomer/_search?sort=name:asc,gender:asc,birthday:asc&q=sametype:1&size=10000&scroll=5m");

            Response responseData = restClient.performRequest(scriptRequest);

            String result = EntityUtils.toString(responseData.getEntity());
            JSONObject jsonObject = JSON.parseObject(result);

            JSONObject hitsobject = (JSONObject) jsonObject.get("hits");
            JSONArray array = JSON.parseArray(hitsobject.get("hits").toString());
            List<Customer> customers = new ArrayList<>();

            String scroll_id = jsonObject.getString("_scroll_id");
            NStringEntity entity = new NStringEntity("{\n" +
                    "  \"scroll_id\": \"" + scroll_id + "\",\n" +
                    "  \"scroll\": \"5m\"\n" +
                    "}", ContentType.APPLICATION_JSON);


            while (array.size() != 0) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject json = (JSONObject) array.get(i);
                    Map mp = new HashMap();
                    Customer customer = new Customer();

                    mp.put("id", json.getString("_id"));

                    JSONObject jsonOb = JSON.parseObject(json.getString("_source"));
                    mp.putAll(JSON.parseObject(json.getString("_source"), Map.class));
                    customer.setScustId("\t" + jsonOb.getString("scustid"));
                    customer.setName(jsonOb.getString("name"));
                    customer.setSex("0".equals(jsonOb.getString("gender")) ? "男" : "女");
                    if (DateUtils.isDate(DateUtils.YYYY_MM_DD, jsonOb.getString("birthday"))) {
                        String birthday = jsonOb.getString("birthday");
                        mp.put("birthday", birthday);
                        // The birth date here is written without the leading tab that the other
                        // exports add.
                        customer.setBirthDay(birthday);
                        customer.setAge(DateUtils.getAge(DateUtils.dateTime(DateUtils.YYYY_MM_DD, jsonOb.getString("birthday"))));
                    }
                    if (mp.containsKey("idcard")) {
                        customer.setIdType("身份证");
                        String idcard = jsonOb.getString("idcard");
                        if (idcard.length() > 6) {
                            customer.setIdCard("\t" + idcard.replace(idcard.substring(idcard.length() - 6), "******"));

                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("passport")) {
                        customer.setIdType("护照");
                        String passport = jsonOb.getString("passport");
                        if (passport.length() > 6) {
                            customer.setIdCard("\t" + passport.replace(passport.substring(passport.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("dlicense")) {
                        customer.setIdType("驾驶证");
                        String dlicense = jsonOb.getString("dlicense");
                        if (dlicense.length() > 6) {
                            customer.setIdCard("\t" + dlicense.replace(dlicense.substring(dlicense.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("otheridnumber")) {
                        customer.setIdType("其它证件类型");
                        String otheridnumber = jsonOb.getString("otheridnumber");
                        if (otheridnumber.length() > 6) {
                            customer.setIdCard("\t" + otheridnumber.replace(otheridnumber.substring(otheridnumber.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    }

                    customers.add(customer);
                }

                scriptRequest = new Request("GET", "/_search/scroll");
                scriptRequest.setEntity(entity);

                responseData = restClient.performRequest(scriptRequest);

                result = EntityUtils.toString(responseData.getEntity());
                jsonObject = JSON.parseObject(result);
                hitsobject = (JSONObject) jsonObject.get("hits");
                array = JSON.parseArray(hitsobject.get("hits").toString());
            }
            restClient.performRequest(new Request("DELETE", "/_search/scroll/" + scroll_id));

            Map<String, String> header = new LinkedHashMap<>();
            header.put("scustId", "核心客户号");
            header.put("name", "姓名");
            header.put("idType", "证件类型");
            header.put("idCard", "证件号码");
            header.put("sex", "性别");
            header.put("birthDay", "出生日期");
            CsvUtil.export(request, response, "customer", header, customers);
            logger.info("导出三要素出时间：" + DateUtils.getTime());
        } catch (Exception e) {
            logger.info("导出三要素出错：" + DateUtils.getTime());
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Same flow as exportSameZero for sametype 2, sorted by name.
     */
    @GetMapping(value = "/exportSameTwo")
    public void exportSameTwo(HttpServletResponse response, HttpServletRequest request) {
        logger.info("导出两要素进时间：" + DateUtils.getTime());
        try {
            Request scriptRequest;
            scriptRequest = new Request("GET",
                    "/shanglifeecif.samecustomer/_search?sort=name:asc&q=sametype:2&size=10000&scroll=5m");

            Response responseData = restClient.performRequest(scriptRequest);

            String result = EntityUtils.toString(responseData.getEntity());
            JSONObject jsonObject = JSON.parseObject(result);

            JSONObject hitsobject = (JSONObject) jsonObject.get("hits");
            JSONArray array = JSON.parseArray(hitsobject.get("hits").toString());
            List<Customer> customers = new ArrayList<>();

            String scroll_id = jsonObject.getString("_scroll_id");
            NStringEntity entity = new NStringEntity("{\n" +
                    "  \"scroll_id\": \"" + scroll_id + "\",\n" +
                    "  \"scroll\": \"5m\"\n" +
                    "}", ContentType.APPLICATION_JSON);


            while (array.size() != 0) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject json = (JSONObject) array.get(i);
                    Map mp = new HashMap();
                    Customer customer = new Customer();

                    mp.put("id", json.getString("_id"));

                    JSONObject jsonOb = JSON.parseObject(json.getString("_source"));
                    mp.putAll(JSON.parseObject(json.getString("_source"), Map.class));
                    customer.setScustId("\t" + jsonOb.getString("scustid"));
                    customer.setName(jsonOb.getString("name"));
                    customer.setSex("0".equals(jsonOb.getString("gender")) ? "男" : "女");
                    if (DateUtils.isDate(DateUtils.YYYY_MM_DD, jsonOb.getString("birthday"))) {
                        String birthday = jsonOb.getString("birthday");
                        mp.put("birthday", birthday);
                        customer.setBirthDay("\t" + birthday);
                        customer.setAge(DateUtils.getAge(DateUtils.dateTime(DateUtils.YYYY_MM_DD, jsonOb.getString("birthday"))));
                    }
                    if (mp.containsKey("idcard")) {
                        customer.setIdType("身份证");
                        String idcard = jsonOb.getString("idcard");
                        if (idcard.length() > 6) {
                            customer.setIdCard("\t" + idcard.replace(idcard.substring(idcard.length() - 6), "******"));

                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("passport")) {
                        customer.setIdType("护照");
                        String passport = jsonOb.getString("passport");
                        if (passport.length() > 6) {
                            customer.setIdCard("\t" + passport.replace(passport.substring(passport.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("dlicense")) {
                        customer.setIdType("驾驶证");
                        String dlicense = jsonOb.getString("dlicense");
                        if (dlicense.length() > 6) {
                            customer.setIdCard("\t" + dlicense.replace(dlicense.substring(dlicense.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("otheridnumber")) {
                        customer.setIdType("其它证件类型");
                        String otheridnumber = jsonOb.getString("otheridnumber");
                        if (otheridnumber.length() > 6) {
                            customer.setIdCard("\t" + otheridnumber.replace(otheridnumber.substring(otheridnumber.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    }

                    customers.add(customer);
                }

                scriptRequest = new Request("GET", "/_search/scroll");
                scriptRequest.setEntity(entity);

                responseData = restClient.performRequest(scriptRequest);

                result = EntityUtils.toString(responseData.getEntity());
                jsonObject = JSON.parseObject(result);
                hitsobject = (JSONObject) jsonObject.get("hits");
                array = JSON.parseArray(hitsobject.get("hits").toString());
            }
            restClient.performRequest(new Request("DELETE", "/_search/scroll/" + scroll_id));

            Map<String, String> header = new LinkedHashMap<>();
            header.put("scustId", "核心客户号");
            header.put("name", "姓名");
            header.put("idType", "证件类型");
            header.put("idCard", "证件号码");
            header.put("sex", "性别");
            header.put("birthDay", "出生日期");
            CsvUtil.export(request, response, "customer", header, customers);
            logger.info("导出两要素出时间：" + DateUtils.getTime());
        } catch (Exception e) {
            logger.info("导出两要素出错：" + DateUtils.getTime());
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Exports samecustomer records for the sametype given by the caller, adding at most one extra
     * column chosen by that value. The query goes out as request parameters, which the client
     * encodes. quoteQueryValue wraps the value so it is matched as one phrase rather than read as
     * query syntax.
     */
    @GetMapping(value = "/dataCleaning")
    public void dataCleaning(HttpServletResponse response, HttpServletRequest request, String sameType) {
        logger.info("导出数据清洗进时间：" + DateUtils.getTime());
        try {
            Request scriptRequest;
            scriptRequest = new Request("GET", "/shanglifeecif.samecustomer/_search");
            scriptRequest.addParameter("sort", "name:asc");
            // A missing sameType becomes the quoted text "null", since String.valueOf turns a null
            // reference into that word.
            scriptRequest.addParameter("q", "sametype:" + quoteQueryValue(sameType));
            scriptRequest.addParameter("size", "10000");
            scriptRequest.addParameter("scroll", "5m");

            Response responseData = restClient.performRequest(scriptRequest);

            String result = EntityUtils.toString(responseData.getEntity());
            JSONObject jsonObject = JSON.parseObject(result);

            JSONObject hitsobject = (JSONObject) jsonObject.get("hits");
            JSONArray array = JSON.parseArray(hitsobject.get("hits").toString());
            List<Customer> customers = new ArrayList<>();

            String scroll_id = jsonObject.getString("_scroll_id");
            NStringEntity entity = new NStringEntity("{\n" +
                    "  \"scroll_id\": \"" + scroll_id + "\",\n" +
                    "  \"scroll\": \"5m\"\n" +
                    "}", ContentType.APPLICATION_JSON);


            while (array.size() != 0) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject json = (JSONObject) array.get(i);
                    Map mp = new HashMap();
                    Customer customer = new Customer();

                    mp.put("id", json.getString("_id"));

                    JSONObject jsonOb = JSON.parseObject(json.getString("_source"));
                    mp.putAll(JSON.parseObject(json.getString("_source"), Map.class));
                    customer.setScustId("\t" + jsonOb.getString("scustid"));
                    customer.setName(jsonOb.getString("name"));
                    customer.setSex("0".equals(jsonOb.getString("gender")) ? "男" : "女");
                    if (DateUtils.isDate(DateUtils.YYYY_MM_DD, jsonOb.getString("birthday"))) {
                        String birthday = jsonOb.getString("birthday");
                        mp.put("birthday", birthday);
                        customer.setBirthDay("\t" + birthday);
                        customer.setAge(DateUtils.getAge(DateUtils.dateTime(DateUtils.YYYY_MM_DD, jsonOb.getString("birthday"))));
                    }
                    if (mp.containsKey("idcard")) {
                        customer.setIdType("身份证");
                        String idcard = jsonOb.getString("idcard");
                        if (idcard.length() > 6) {
                            customer.setIdCard("\t" + idcard.replace(idcard.substring(idcard.length() - 6), "******"));

                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("passport")) {
                        customer.setIdType("护照");
                        String passport = jsonOb.getString("passport");
                        if (passport.length() > 6) {
                            customer.setIdCard("\t" + passport.replace(passport.substring(passport.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("dlicense")) {
                        customer.setIdType("驾驶证");
                        String dlicense = jsonOb.getString("dlicense");
                        if (dlicense.length() > 6) {
                            customer.setIdCard("\t" + dlicense.replace(dlicense.substring(dlicense.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    } else if (mp.containsKey("otheridnumber")) {
                        customer.setIdType("其它证件类型");
                        String otheridnumber = jsonOb.getString("otheridnumber");
                        if (otheridnumber.length() > 6) {
                            customer.setIdCard("\t" + otheridnumber.replace(otheridnumber.substring(otheridnumber.length() - 6), "******"));
                        } else {
                            customer.setIdCard("\t******");
                        }
                    }
                    // These fields are set on every row, but a column appears in the file only
                    // when sameType enables it in the header below.
                    customer.setZipCode("\t" + jsonOb.getString("zipcode"));
                    customer.setMobile("\t" + jsonOb.getString("mobile"));
                    customer.setEmail("\t" + jsonOb.getString("email"));
                    customer.setPinDate(jsonOb.getString("pindate"));
                    customer.setEducation(jsonOb.getString("education"));
                    customer.setAgentName(jsonOb.getString("agentname"));
                    customer.setSalecomName(jsonOb.getString("salecomname"));

                    customers.add(customer);
                }

                scriptRequest = new Request("GET", "/_search/scroll");
                scriptRequest.setEntity(entity);

                responseData = restClient.performRequest(scriptRequest);

                result = EntityUtils.toString(responseData.getEntity());
                jsonObject = JSON.parseObject(result);
                hitsobject = (JSONObject) jsonObject.get("hits");
                array = JSON.parseArray(hitsobject.get("hits").toString());
            }
            restClient.performRequest(new Request("DELETE", "/_search/scroll/" + scroll_id));

            Map<String, String> header = new LinkedHashMap<>();
            header.put("scustId", "核心客户号");
            header.put("name", "姓名");
            header.put("idType", "证件类型");
            header.put("idCard", "证件号码");
            header.put("sex", "性别");
            // The extra columns below: 8 or 16 adds mobile, 9 zip code, 12 education, 14 email, 15
            // start date, 18 agent name and 19 sales company. Any other value leaves only the six
            // base columns.
            header.put("birthDay", "出生日期");

            // 8:手机号码;
            if (("8").equals(sameType) || ("16").equals(sameType)) {
                header.put("mobile", "手机号码");
            }

            // 邮政编码
            if (("9").equals(sameType)) {
                header.put("zipCode", "邮政编码");
            }

            // 学历
            if (("12").equals(sameType)) {
                header.put("education", "学历");
            }

            // 邮箱
            if (("14").equals(sameType)) {
                header.put("email", "邮箱");
            }

            // 起保日期
            if (("15").equals(sameType)) {
                header.put("pinDate", "起保日期");
            }

            // 业务员名称
            if (("18").equals(sameType)) {
                header.put("agentName", "业务员名称");
            }

            // 业绩归属
            if (("19").equals(sameType)) {
                header.put("salecomName", "业绩归属");
            }

            CsvUtil.export(request, response, "customer", header, customers);
            logger.info("导出数据清洗出时间：" + DateUtils.getTime());
        } catch (Exception e) {
            logger.info("导出数据清洗出错：" + DateUtils.getTime());
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds the custInfo map from a document GET response. With no department, every source field
     * is copied. With a department, the customer's comma-separated salecom must contain that exact
     * code, and then only public fields plus that department's labels from getSalecomLabels are
     * copied. Otherwise only id is returned, along with empty birthday and age. A missing salecom
     * field makes split throw, which both callers turn into their error result.
     */
    public Map getLables(JSONObject jsonObject, String deptCode) throws Exception {
        Map mpInfo = new HashMap();
        JSONObject source = JSON.parseObject(jsonObject.getString("_source"));
        String indid = jsonObject.getString("_id");
        mpInfo.put("id", indid);

        String salecom = source.getString("salecom");
        // Arrays.binarySearch gives defined results only on a sorted array, so "B,A,C" is sorted
        // to [A, B, C] before the lookup.
        String[] salecoms = salecom.split(",");
        // 排序后用于二分查找部门
        Arrays.sort(salecoms);

        // The source is parsed twice: source serves the typed getters, and sourceMap is the
        // generic map that gets copied or filtered.
        Map<String, Object> sourceMap = JSON.parseObject(jsonObject.getString("_source"), Map.class);

        // A whole salecom entry must equal the department code here, while getCustomerListData
        // filters salecom with a wildcard that contains the code.
        if (StringUtils.isEmpty(deptCode)) {
            // 无部门限制时返回全部数据
            mpInfo.putAll(sourceMap);
        } else if (Arrays.binarySearch(salecoms, deptCode) >= 0) {
            // 客户属于该部门时返回公共部分和部门部分
            mpInfo.putAll(getPublicLabels(sourceMap));
            // Department labels are added after the public fields, so they replace any key the two
            // share.
            mpInfo.putAll(getSalecomLabels(source.getString("scustid"), deptCode));
        }

        // birthday and age are always present in the result. They hold real values only when a
        // birthday key was copied and it parses as yyyy-MM-dd, and empty strings otherwise,
        // including when the department does not match.
        if (mpInfo.containsKey("birthday") && DateUtils.isDate(DateUtils.YYYY_MM_DD, source.getString("birthday"))) {
            mpInfo.put("birthday", source.getString("birthday"));
            mpInfo.put("age", DateUtils.getAge(DateUtils.dateTime(DateUtils.YYYY_MM_DD, source.getString("birthday"))));
        } else {
            mpInfo.put("birthday", "");
            mpInfo.put("age", "");
        }

        return mpInfo;
    }

    /**
     * 获取公共的字段内容
     *
     * @param source
     * @return
     */
    private Map<String, Object> getPublicLabels(Map<String, Object> source) {
        // Copies every non-label field of the customer document, plus only those label fields
        // named in the public list.
        Map<String, Object> rst = new HashMap<>();

        // 公共部分：label1,label2,label3,label4,label9,label10,label21,Label67,Label69,Label70,
        // Label71,Label74,label77,Label80,Label96,Label97,Label100,Label101,
        // Label103,Label104,Label105,Label106
        List<String> publicLabels = new ArrayList<>();
        publicLabels.add("label1");
        publicLabels.add("label2");
        publicLabels.add("label3");
        publicLabels.add("label4");
        publicLabels.add("label9");
        publicLabels.add("label10");
        publicLabels.add("label21");
        publicLabels.add("Label67");
        publicLabels.add("Label69");
        publicLabels.add("Label70");
        publicLabels.add("Label71");
        publicLabels.add("Label74");
        publicLabels.add("label77");
        publicLabels.add("Label80");
        publicLabels.add("Label96");
        publicLabels.add("Label97");
        publicLabels.add("Label100");
        publicLabels.add("Label101");
        publicLabels.add("Label103");
        publicLabels.add("Label104");
        publicLabels.add("Label105");
        publicLabels.add("Label106");

        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();

            // startsWith is case-sensitive, so only keys beginning with lowercase "label" are
            // filtered, and a key spelled with a capital L is copied as a non-label field.
            // equalsIgnoreCase lets "label67" match the listed "Label67", while an unlisted key
            // such as label25 is dropped.
            if (key.startsWith("label")) {
                if (publicLabels.stream().anyMatch(key::equalsIgnoreCase)) {
                    rst.put(key, entry.getValue());
                }
            } else {
                rst.put(key, entry.getValue());
            }
        }

        return rst;
    }

    /**
     * 获取对应业务员的private字段的内容
     *
     * @param customerno
     * @param salecom
     * @return
     */
    public Map<String, Object> getSalecomLabels(String customerno, String salecom) throws IOException {
        // Fetches the customer's rows for one department from customerno_salecom_relation and
        // merges their label fields. When there are several hits, a later hit's value replaces an
        // earlier one for the same key. The request sets no size, so the server's default page
        // size limits how many rows are merged.
        Map<String, Object> rst = new HashMap<>();
        String q = "scustid:" + customerno + "%20AND%20salecom:" + salecom;
        Request scriptRequest = new Request("GET",
                "/shanglifeecif.customerno_salecom_relation/_search?pretty=true&q=" + q);

        Response response = restClient.performRequest(scriptRequest);
        String result = EntityUtils.toString(response.getEntity());

        JSONObject jsonObject = JSON.parseObject(result);

        JSONObject hitsobject = (JSONObject) jsonObject.get("hits");
        JSONArray array = JSON.parseArray(hitsobject.get("hits").toString());

        for (int i = 0; i < array.size(); i++) {
            JSONObject json = (JSONObject) array.get(i);

            Map<String, Object> source = JSON.parseObject(json.getString("_source"), Map.class);

            // 必须带有label标签
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                String key = entry.getKey();

                // Only keys starting with "label" are taken, so the other fields of the relation
                // rows never reach custInfo.
                if (key.startsWith("label")) {
                    rst.put(key, entry.getValue());
                }
            }
        }

        return rst;
    }

    /**
     * 转义拼入查询JSON字符串中的值
     *
     * @param value
     * @return
     */
    private static String escapeJson(String value) {
        // toJSONString wraps the value in quotes and escapes quotes, backslashes and control
        // characters. Dropping the first and last character leaves text that fits inside a JSON
        // string literal: the input a"b yields a\"b. Callers pass only non-empty values.
        String quoted = JSON.toJSONString(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * 将值作为短语拼入Lucene查询字符串
     *
     * @param value
     * @return
     */
    private static String quoteQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the escape characters added for
        // quotes are not doubled again. The input a"b yields "a\"b", which the query parser reads
        // as one phrase.
        String text = String.valueOf(value);
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Builds one bool query from the filter parameters, runs it, and returns the parsed search
     * response unchanged. The first parameter is used as the from offset, not as a page number.
     * Without a department it searches the individual index; with one it searches
     * customerno_salecom_relation and adds a salecom wildcard. A non-empty scroll opens a scroll
     * context for the export loop.
     */
    public JSONObject getCustomerListData(int pageNum, int pageSize, boolean isPretty, String scroll,
                                          String education,
                                          String policybelong,
                                          String payS,
                                          String payE,
                                          String fadate,
                                          String productname,
                                          String insuredAmountS,
                                          String insuredAmountE,
                                          String ageS,
                                          String ageE,
                                          String gender,
                                          String sobirth,
                                          String NOVPolicy,
                                          String custtype,
                                          String SCustID,
                                          String custclass,
                                          String participantsDateS,
                                          String participantsDateE,
                                          String PIncomeS,
                                          String PIncomeE,
                                          String Insured,
                                          String lp,
                                          String yx,
                                          String gzgw,
                                          String zcgw,
                                          String name,
                                          String idcard,
                                          String mobile) throws IOException {
        Long userId = SecurityUtils.getUserId();
        SysUser sysUser = userService.selectUserById(userId);
        // null means unrestricted; a department code of "0" is treated as no code, as in the other
        // endpoints.
        String deptCode = null;

        if (StringUtils.isNotEmpty(sysUser.getDept().getDeptCode())) {
            if (!"0".equals(sysUser.getDept().getDeptCode())) {
                deptCode = sysUser.getDept().getDeptCode();
            }
        }

        String beginBirthDay = "";
        String endBirthDay = "";

        // 年龄转化成查询生日的条件
        if (StringUtils.isNotEmpty(ageS)) {
            // Ages become a birthday range: the minimum age ageS gives the latest birthday, and
            // the maximum age ageE gives the earliest. In year Y with ageS 20 and ageE 30, the
            // range runs from year Y-30 to year Y-20 on today's month-day from getMMDD. A
            // non-numeric age throws NumberFormatException to the caller.
            String year = DateUtils.getYYYY();
            int bYear = Integer.parseInt(year) - Integer.parseInt(ageS);
            endBirthDay = bYear + "-" + DateUtils.getMMDD();

        }

        if (StringUtils.isNotEmpty(ageE)) {
            String year = DateUtils.getYYYY();
            int bYear = Integer.parseInt(year) - Integer.parseInt(ageE);
            beginBirthDay = bYear + "-" + DateUtils.getMMDD();
        }

        // The JSON is assembled as text. Each appended clause ends with a comma, and a single
        // trailing comma is removed before each array closes.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"query\":{");
        builder.append("\"bool\":{");

        builder.append("\"must\":[");

        // 保单所属机构代码
        if (StringUtils.isNotEmpty(policybelong)) {
            // Prefix clauses match the start of the field, and wildcard clauses wrap the value in
            // * so it matches anywhere. escapeJson keeps quotes and backslashes in user input from
            // ending the JSON string early.
            builder.append("{\"prefix\":{\"policybelong\":\"" + escapeJson(policybelong) + "\"}},");
        }

        // 客户姓名
        if (StringUtils.isNotEmpty(name)) {
            builder.append("{\"wildcard\":{\"name\":\"*" + escapeJson(name) + "*\"}},");
        }

        // 联系电话
        if (StringUtils.isNotEmpty(mobile)) {
            builder.append("{\"wildcard\":{\"pmphone\":\"*" + escapeJson(mobile) + "*\"}},");
        }

        // 建立关系日期
        if (StringUtils.isNotEmpty(fadate)) {
            builder.append("{\"wildcard\":{\"fadate\":\"*" + escapeJson(fadate) + "*\"}},");
        }

        // 性别
        if (StringUtils.isNotEmpty(gender)) {
            builder.append("{\"prefix\":{\"gender\":\"" + escapeJson(gender) + "\"}},");
        }

        // 保单件数
        if (StringUtils.isNotEmpty(NOVPolicy)) {
            builder.append("{\"prefix\":{\"label25\":\"" + escapeJson(NOVPolicy) + "\"}},");
        }

        // 客户等级
        if (StringUtils.isNotEmpty(custclass)) {
            builder.append("{\"term\":{\"custclass\":\"" + escapeJson(custclass) + "\"}},");
        }

        // 出生地
        if (StringUtils.isNotEmpty(sobirth)) {
            builder.append("{\"wildcard\":{\"sobirth\":\"*" + escapeJson(sobirth) + "*\"}},");
        }

        // 核心客户号
        if (StringUtils.isNotEmpty(SCustID)) {
            builder.append("{\"wildcard\":{\"scustid\":\"*" + escapeJson(SCustID) + "*\"}},");
        }

        // 客户类型
        if (StringUtils.isNotEmpty(custtype)) {
            builder.append("{\"wildcard\":{\"custtype\":\"*" + escapeJson(custtype) + "*\"}},");
        }

        // 年龄
        if (StringUtils.isNotEmpty(beginBirthDay) && StringUtils.isNotEmpty(endBirthDay)) {
            // The birthday bounds are built from parsed integers and the current date, so they are
            // appended without escaping.
            builder.append("{\"range\":{\"birthday\":{\"gte\":\"" + beginBirthDay + "\",\"lte\":\"" + endBirthDay + "\"}}},");
        } else {
            if (StringUtils.isNotEmpty(beginBirthDay)) {
                builder.append("{\"range\":{\"birthday\":{\"gte\":\"" + beginBirthDay + "\"}}},");
            }
            if (StringUtils.isNotEmpty(endBirthDay)) {
                builder.append("{\"range\":{\"birthday\":{\"lte\":\"" + endBirthDay + "\"}}},");
            }
        }

        // 与公司建立关系时间
        if (StringUtils.isNotEmpty(participantsDateS) && StringUtils.isNotEmpty(participantsDateE)) {
            builder.append("{\"range\":{\"fadate\":{\"gte\":\"" + escapeJson(participantsDateS) + "\",\"lte\":\"" + escapeJson(participantsDateE) + "\"}}},");
        } else {
            if (StringUtils.isNotEmpty(participantsDateS)) {
                builder.append("{\"range\":{\"fadate\":{\"gte\":\"" + escapeJson(participantsDateS) + "\"}}},");
            }
            if (StringUtils.isNotEmpty(participantsDateE)) {
                builder.append("{\"range\":{\"fadate\":{\"lte\":\"" + escapeJson(participantsDateE) + "\"}}},");
            }
        }

        // 年收入
        if (StringUtils.isNotEmpty(PIncomeS) && StringUtils.isNotEmpty(PIncomeE)) {
            builder.append("{\"range\":{\"pincome\":{\"gte\":\"" + escapeJson(PIncomeS) + "\",\"lte\":\"" + escapeJson(PIncomeE) + "\"}}},");
        } else {
            if (StringUtils.isNotEmpty(PIncomeS)) {
                builder.append("{\"range\":{\"pincome\":{\"gte\":\"" + escapeJson(PIncomeS) + "\"}}},");
            }
            if (StringUtils.isNotEmpty(PIncomeE)) {
                builder.append("{\"range\":{\"pincome\":{\"lte\":\"" + escapeJson(PIncomeE) + "\"}}},");
            }
        }

        // 是否有效客户
        if (StringUtils.isNotEmpty(yx)) {
            // yx "0" keeps customers whose novpolicy is above 0. Any other non-empty value keeps
            // those whose label91 starts with 失效客户.
            if (yx.equals("0")) {
                builder.append("{\"range\":{\"novpolicy\":{\"gt\":\"" + yx + "\"}}},");
            } else {
                builder.append("{\"prefix\":{\"label91\":\"失效客户\"}},");
            }
        }

        // 学历，多条件
        if (StringUtils.isNotEmpty(education)) {
            // Several education values are joined with &. They become one terms clause that
            // matches any of them, so "A&B" gives ["A","B"].
            String[] edus = education.split("&");
            builder.append("{\"terms\":{\"education\":[");
            for (String edu : edus) {
                builder.append("\"" + escapeJson(edu) + "\",");
            }
            builder.delete(builder.length() - 1, builder.length());
            builder.append("]}},");
        }

        // 关注官微
        if (StringUtils.isNotEmpty(gzgw) && "0".equals(gzgw)) {
            // gzgw, zcgw and lp use "0" for a must clause that requires the label prefix, and "1"
            // for the matching must_not clause below. Any other value adds nothing.
            builder.append("{\"prefix\":{\"label73\":\"关注官微\"}},");
        }

        // 注册官微
        if (StringUtils.isNotEmpty(zcgw) && "0".equals(zcgw)) {
            builder.append("{\"prefix\":{\"label74\":\"注册官微\"}},");
        }

        // 最近一次理赔
        if (StringUtils.isNotEmpty(lp) && "0".equals(lp)) {
            builder.append("{\"prefix\":{\"label57\":\"最近一次理赔类型\"}},");
        }

        // 添加用户部门查询条件
        if (StringUtils.isNotEmpty(deptCode)) {
            // The containment wildcard on salecom matches a department code appearing anywhere in
            // the field.
            builder.append("{\"wildcard\":{\"salecom\":\"*" + deptCode + "*\"}},");
        }

        // 有条件时删除最后的逗号
        if (StringUtils.isNotEmpty(gender)
                || StringUtils.isNotEmpty(NOVPolicy)
                || StringUtils.isNotEmpty(custtype)
                || StringUtils.isNotEmpty(custclass)
                || StringUtils.isNotEmpty(sobirth)
                || StringUtils.isNotEmpty(SCustID)
                || StringUtils.isNotEmpty(beginBirthDay)
                || StringUtils.isNotEmpty(endBirthDay)
                || StringUtils.isNotEmpty(education)
                || StringUtils.isNotEmpty(PIncomeS)
                || StringUtils.isNotEmpty(PIncomeE)
                || (StringUtils.isNotEmpty(gzgw) && "0".equals(gzgw))
                || (StringUtils.isNotEmpty(zcgw) && "0".equals(zcgw))
                || StringUtils.isNotEmpty(yx)
                || (StringUtils.isNotEmpty(lp) && "0".equals(lp))
                || StringUtils.isNotEmpty(participantsDateS)
                || StringUtils.isNotEmpty(participantsDateE)
                || StringUtils.isNotEmpty(policybelong)
                || StringUtils.isNotEmpty(name)
                || StringUtils.isNotEmpty(mobile)
                || StringUtils.isNotEmpty(fadate)
                || StringUtils.isNotEmpty(deptCode)) {
            // This condition must name every filter that appends to must. A filter added above
            // without being listed here would leave a trailing comma and invalid JSON. A condition
            // listed here that appends nothing would delete the opening bracket instead.
            builder.delete(builder.length() - 1, builder.length());
        }
        builder.append("],");


        builder.append("\"must_not\":[");
        // 无关注官微
        if (StringUtils.isNotEmpty(gzgw) && "1".equals(gzgw)) {
            builder.append("{\"prefix\":{\"label73\":\"关注官微\"}},");
        }

        // 无注册官微
        if (StringUtils.isNotEmpty(zcgw) && "1".equals(zcgw)) {
            builder.append("{\"prefix\":{\"label74\":\"注册官微\"}},");
        }

        // 无理赔
        if (StringUtils.isNotEmpty(lp) && "1".equals(lp)) {
            builder.append("{\"prefix\":{\"label57\":\"最近一次理赔类型\"}},");
        }

        if ((StringUtils.isNotEmpty(gzgw) && "1".equals(gzgw))
                || (StringUtils.isNotEmpty(zcgw) && "1".equals(zcgw))
                || (StringUtils.isNotEmpty(lp) && "1".equals(lp))) {
            // The same trailing-comma rule applies to must_not: the condition mirrors the three
            // appends above.
            builder.delete(builder.length() - 1, builder.length());
        }

        builder.append("],");

        // 客户证件号
        builder.append("\"should\":[");
        // One identity value is tried against four identity fields. minimum_should_match 1 makes
        // at least one of them required. With no identity value the should list stays empty and
        // adds no requirement.
        if (StringUtils.isNotEmpty(idcard)) {
            builder.append("{\"wildcard\":{\"idcard\":\"*" + escapeJson(idcard) + "*\"}},");
            builder.append("{\"wildcard\":{\"passport\":\"*" + escapeJson(idcard) + "*\"}},");
            builder.append("{\"wildcard\":{\"dlicense\":\"*" + escapeJson(idcard) + "*\"}},");
            builder.append("{\"wildcard\":{\"otheridnumber\":\"*" + escapeJson(idcard) + "*\"}},");

            builder.delete(builder.length() - 1, builder.length());

        }
        builder.append("]");
        if (StringUtils.isNotEmpty(idcard)) {
            builder.append(",\"minimum_should_match\":1");
        }

        builder.append("}");
        builder.append("},");
        // from is the offset computed by the caller; export passes 0 with a size of 10000 per
        // scroll batch.
        builder.append("\"from\":" + pageNum + ",");
        builder.append("\"size\":" + pageSize + ",");
        builder.append("\"sort\":[{\"scustid\":{\"order\":\"asc\"}}],");
        builder.append("\"aggs\":{}");
        builder.append("}");

        logger.info(builder.toString());

        NStringEntity entity = new NStringEntity(builder.toString(), ContentType.APPLICATION_JSON);

        // 根据deptCode确定查询方式
        String url;
        boolean hasDeptCode;
        // The index is chosen by the department alone, and the same query body runs against either
        // index.
        if (StringUtils.isEmpty(deptCode)) {
            logger.info("deptCode is empty, search shanglifeecif.individual");
            url = "/shanglifeecif.individual/_search?";
            hasDeptCode = false;
        } else {
            logger.info(String.format("deptCode is [%s], search shanglifeecif.customerno_salecom_relation", deptCode));
            url = "/shanglifeecif.customerno_salecom_relation/_search?";
            hasDeptCode = true;
        }

        url += isPretty ? "pretty=true" : "pretty=false";
        // A scroll parameter is appended only when one is given; export passes "5m" and the list
        // passes none.
        url += StringUtils.isEmpty(scroll) ? "" : "&scroll=" + scroll;

        Request scriptRequest = new Request("GET", url);
        scriptRequest.setEntity(entity);

        Response response = restClient.performRequest(scriptRequest);
        String result = EntityUtils.toString(response.getEntity());
        return JSON.parseObject(result);
    }

    /**
     * 计算保险持续保障天数
     *
     * @param policyDates       有效保单
     * @param cancelPolicyDates 取消保单
     * @return
     */
    public int guaranteeDay(List<PolicyDate> policyDates, List<PolicyDate> cancelPolicyDates) {
        // 修正保单起止日期
        modifyDate(policyDates, cancelPolicyDates);

        // 按起期和止期排序
        dateOrder(policyDates);


        // modifyDate and dateOrder run first, because merging assumes intervals that are already
        // adjusted and sorted by start date. All three steps change the passed list and its
        // PolicyDate objects.
        List<PolicyDate> merged = dateMerge(policyDates);

        int day = 0;

        // 计算天数
        if (merged != null && !merged.isEmpty()) {
            for (PolicyDate i : merged) {
                // Example: merged intervals covering day 1 to day 12 and day 15 to day 20 add 11
                // and 5 when getDateDifDay returns end minus start in days, giving 16.
                day += DateUtils.getDateDifDay(i.getEndDate(), i.getStartDate());
            }
        }

        return day;
    }

    /**
     * 修正保单起止日期：第一个有效长期险按开票日至今计算，取消保单按取消记录的起止日期计算
     *
     * @param policyDates       保单列表
     * @param cancelPolicyDates 取消保单
     */
    public void modifyDate(List<PolicyDate> policyDates, List<PolicyDate> cancelPolicyDates) {
        // Today at midnight is both the end date for the first long-term policy and the upper
        // limit for every end date.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Date currentDate = c.getTime();

        boolean searchedLongPolicy = false;
        // Removal waits until after the loop, because removing from the list during a for-each
        // iteration would throw ConcurrentModificationException.
        List<PolicyDate> removePolicyDates = new ArrayList<>();

        for (PolicyDate i : policyDates) {

            // 找到第一个有效状态且保险期限不小于180的长期险
            if ("有效".equals(i.getPolicystate())) {
                // The list arrives in padate order from the contract query. After the first
                // effective contract with a term of 180 or more is found, every later effective
                // contract is dropped. Earlier effective contracts with shorter terms and all
                // non-effective contracts stay.
                if (searchedLongPolicy) {
                    logger.info("不参与计算，非第一个有效状态长期险, policyDate: " + i);
                    removePolicyDates.add(i);
                } else {
                    // Example: effective contracts with terms 30, 365 and 365, in that order, keep
                    // the first two, with the 365 one rewritten to run from padate to today, and
                    // drop the third.
                    if (i.getAgrmntage() >= 180) {
                        searchedLongPolicy = true;


                        logger.info("找到第一个有效状态长期险, policyDate: " + i);
                        i.setStartDate(i.getPadate());
                        i.setEndDate(currentDate);
                    }
                }
            }

            // 检查是否存在取消保单
            for (PolicyDate j : cancelPolicyDates) {
                // A cancellation record with the same contract number replaces both dates, even on
                // the long-term policy just rewritten. When several records match, the last one
                // wins.
                if (i.getContno().equals(j.getContno())) {
                    i.setStartDate(j.getStartDate());
                    i.setEndDate(j.getEndDate());
                }
            }

            // 将结束日期大于当前日期的置为当前日期
            if (i.getEndDate().after(currentDate)) {
                // End dates after today are cut back to today, so future coverage is not counted.
                i.setEndDate(currentDate);
            }
        }

        // 移除未参与计算的保险单
        policyDates.removeAll(removePolicyDates);
    }

    /**
     * 保单排序
     *
     * @param policyDates
     */
    public void dateOrder(List<PolicyDate> policyDates) {
        // Sorts by start date, then by end date. A null date in either field throws from
        // compareTo.
        Collections.sort(policyDates, new Comparator<PolicyDate>() {
            @Override
            public int compare(PolicyDate o1, PolicyDate o2) {
                int start = o1.getStartDate().compareTo(o2.getStartDate());
                if (start == 0) {
                    return o1.getEndDate().compareTo(o2.getEndDate());
                }

                return start;
            }
        });
    }

    /**
     * 保单合并
     *
     * @param policyDates
     * @return
     */
    public List<PolicyDate> dateMerge(List<PolicyDate> policyDates) {
        // Merges sorted intervals that overlap or touch. With starts in order, an interval
        // starting on or before the current merged end extends that end; otherwise it begins a new
        // merged interval. Example: 1–10, 5–12 and 15–20 become 1–12 and 15–20. An empty input
        // returns an empty list.
        List<PolicyDate> rst = new ArrayList<>();
        if (policyDates.isEmpty()) {
            return rst;
        }
        rst.add(policyDates.get(0));

        int j = 0;
        for (int i = 1; i < policyDates.size(); i++) {
            // 比较j和i的起止期间
            PolicyDate ip = policyDates.get(i);
            PolicyDate jp = rst.get(j);
            // ip的起期是否不晚于jp的止期
            int isje = ip.getStartDate().compareTo(jp.getEndDate());
            if (isje <= 0) {
                // 比较ip.end 和 jp.end， 如果ip大于jp就更新
                int ieje = ip.getEndDate().compareTo(jp.getEndDate());
                if (ieje > 0) {
                    // Extends the kept object itself, so the caller's PolicyDate instances are
                    // changed as well.
                    jp.setEndDate(ip.getEndDate());
                }
            } else {
                rst.add(ip);
                // j always points to the last element of rst, the interval that later ones are
                // compared against.
                j++;
            }
        }


        return rst;
    }

    /**
     * Mutable date interval for one contract. contno is used to match cancellation records;
     * policystate, padate and agrmntage are used only by modifyDate.
     */
    public static class PolicyDate {
        private String contno;
        private Date startDate;
        private Date endDate;


        private Date padate;
        private String policystate;
        private int agrmntage;

        /**
         * Cancellation records use this form: padate and policystate stay null and agrmntage stays
         * 0.
         */
        public PolicyDate(String contno, Date startDate, Date endDate) {
            this.contno = contno;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        /**
         * Contract form. Because agrmntage is an int, a null term from getInteger fails before the
         * object exists.
         */
        public PolicyDate(String contno, Date startDate, Date endDate, Date padate, String policystate, int agrmntage) {
            this.contno = contno;
            this.startDate = startDate;
            this.endDate = endDate;
            this.padate = padate;
            this.policystate = policystate;
            this.agrmntage = agrmntage;
        }

        public String getContno() {
            return contno;
        }

        public void setContno(String contno) {
            this.contno = contno;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public Date getPadate() {
            return padate;
        }

        public void setPadate(Date padate) {
            this.padate = padate;
        }

        public String getPolicystate() {
            return policystate;
        }

        public void setPolicystate(String policystate) {
            this.policystate = policystate;
        }

        public int getAgrmntage() {
            return agrmntage;
        }

        public void setAgrmntage(int agrmntage) {
            this.agrmntage = agrmntage;
        }

        /**
         * Used in modifyDate's log messages to show which contract was kept or dropped.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PolicyDate{");
            sb.append("contno='").append(contno).append('\'');
            sb.append(", startDate=").append(startDate);
            sb.append(", endDate=").append(endDate);
            sb.append(", padate=").append(padate);
            sb.append(", policystate='").append(policystate).append('\'');
            sb.append(", agrmntage=").append(agrmntage);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Pair of two names. equals and hashCode both use name1 and name2 in order, so (A, B) and (B,
     * A) are different values.
     */
    public static class Ship {
        private String name1;
        private String name2;

        public Ship(String name1, String name2) {
            this.name1 = name1;
            this.name2 = name2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Ship ship = (Ship) o;
            return Objects.equals(name1, ship.name1) &&
                    Objects.equals(name2, ship.name2);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name1, name2);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Ship{");
            sb.append("name1='").append(name1).append('\'');
            sb.append(", name2='").append(name2).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
