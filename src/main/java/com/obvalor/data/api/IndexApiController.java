/*
 * Serves four chart endpoints under /index, each running one fixed GET search against its own
 * Elasticsearch index through the shared RestClient and reshaping hits.hits[]._source documents
 * into axis and series structures for the front end. The methods share no state beyond the
 * injected client and can be called in any order. Each logs a timestamp, performs the request,
 * parses the body with Hutool and walks the hits. An empty body or missing hits still yields a
 * success result with empty data, while any exception that reaches the outer catch, including the
 * one performRequest raises for a non-success status, returns an error result.
 */
package com.obvalor.data.api;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obvalor.common.core.utils.DateUtils;
import com.obvalor.common.core.utils.StringUtils;
import com.obvalor.common.core.web.controller.BaseController;
import com.obvalor.common.core.web.domain.AjaxResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 首页图表数据 Controller
 */
@Controller
@RequestMapping("/index")
public class IndexApiController extends BaseController {

    @Autowired
    private RestClient restClient;

    /**
     * 险种类别
     */
    @GetMapping("/riskcode")
    @ResponseBody
    public AjaxResult riskcode(){
        // The x-axis gets one kindname per hit, in the order Elasticsearch returned them, and both
        // series lists are filled in the same iteration, so their indexes line up with it.
        List xaxisData = new ArrayList();       //X轴数据集合
        List seriesData = new ArrayList();      //Y轴数据集合

        try{
            logger.info("进险种类别时间："+DateUtils.getTime());
            // Without a size parameter the search returns at most Elasticsearch's default of 10
            // hits, so at most that many categories appear.
            Request scriptRequest = new Request("GET", "/shanglifeecif.riskcode_statistics/_search?pretty=true");
            Response response = restClient.performRequest(scriptRequest);
            logger.info("险种类别请求响应时间："+DateUtils.getTime());
            String jsonStr = EntityUtils.toString(response.getEntity());
            if(StringUtils.isNotEmpty(jsonStr)){
                JSONObject jsonObject = JSONUtil.parseObj(jsonStr);
                jsonObject = jsonObject.getJSONObject("hits");
                if(jsonObject != null){
                    JSONArray hits = jsonObject.getJSONArray("hits");
                    if(hits != null && hits.size() > 0){
                        List khnum = new ArrayList();           //存量客户数量
                        List bdtotalPrem = new ArrayList();     //平均保额
                        for (Object o : hits) {
                            JSONObject object = JSONUtil.parseObj(o);
                            if(object != null){
                                JSONObject source = object.getJSONObject("_source");
                                // A missing _source or numeric field throws here or in the parsing
                                // below, which aborts the whole request through the outer catch,
                                // so partly filled lists are never returned.
                                xaxisData.add(source.getStr("kindname"));
                                //X轴对应的数据
                                String num = source.getStr("khnum");
                                // Counts are passed through as the raw strings, not as parsed
                                // numbers.
                                khnum.add(num);
                                String tatolprem = source.getStr("tatolprem");
                                // A count of zero, such as "0" or "0.0", avoids the division.
                                if(Float.parseFloat(num) == 0){
                                    bdtotalPrem.add("0");
                                }else{
                                    // Average per insured person, rounded to two decimals:
                                    // tatolprem "1500" with khnum "4" gives 1500 / 4 = "375.00";
                                    // the arithmetic is done in float.
                                    bdtotalPrem.add(String.format("%.2f",(Float.parseFloat(tatolprem) / (Float.parseFloat(num)))));
                                }
                            }
                        }
                        // The two series are added in a fixed order, count first and average
                        // second, and only when hits exist; otherwise seriesData stays empty.
                        Map code1 = new HashMap();
                        code1.put("name", "存量客户数量");
                        code1.put("data", khnum);
                        seriesData.add(code1);
                        Map code2 = new HashMap();
                        code2.put("name", "被保人人均保额");
                        code2.put("data", bdtotalPrem);
                        seriesData.add(code2);
                    }
                }
            }
        }catch (Exception e){
            logger.info("险种类别报错时间："+DateUtils.getTime());
            e.printStackTrace();
            return AjaxResult.error("获取数据失败");
        }

        Map data = new HashMap<>(); //最终的数据集
        data.put("xaxisData",xaxisData);
        data.put("seriesData",seriesData);
        logger.info("出险种类别时间："+DateUtils.getTime());
        return AjaxResult.success("险种数据返回成功!",data);
    }

    /**
     * 保单件数分布
     */
    @GetMapping("/bdNumDis")
    @ResponseBody
    public AjaxResult bdNumDis(){
        // Starts as an empty array, so the response carries an empty seriesData when the search
        // yields no hits.
        Map<String,String>[] seriesData = new HashMap[0]; //y轴数据
        try{
            logger.info("进保单件数时间："+DateUtils.getTime());
            Request scriptRequest = new Request("GET", "/shanglifeecif.bdnum_distribution/_search?pretty=true");
            Response response = restClient.performRequest(scriptRequest);
            logger.info("保单件数请求响应时间："+DateUtils.getTime());
            String jsonStr = EntityUtils.toString(response.getEntity());
            if(StringUtils.isNotEmpty(jsonStr)){
                JSONObject jsonObject = JSONUtil.parseObj(jsonStr);
                jsonObject = jsonObject.getJSONObject("hits");
                if(jsonObject != null){
                    JSONArray hits = jsonObject.getJSONArray("hits");
                    if(hits != null && hits.size() > 0){
                        // Sized to the number of returned hits, so only _id values from 1 up to
                        // that count can be placed; empty slots are removed afterwards.
                        seriesData = new HashMap[hits.size()];
                        for (Object o : hits) {
                            try {
                                JSONObject object = JSONUtil.parseObj(o);
                                if(object != null){
                                    JSONObject source = object.getJSONObject("_source");
                                    // The position comes from the hit's own _id, not from a field
                                    // inside _source.
                                    String id = object.getStr("_id");
                                    // A missing labelname or bdnum makes trim throw a
                                    // NullPointerException, which the per-record catch turns into
                                    // a skipped slice rather than a failed request.
                                    String labelname = source.getStr("labelname").trim();
                                    String bdnum = source.getStr("bdnum").trim();
                                    Map<String,String> m = new HashMap<>();
                                    m.put("name",labelname);
                                    m.put("value",bdnum);
                                    // The _id must be a 1-based integer giving the slice's
                                    // position; for example, _id "3" lands at index 2. A duplicate
                                    // id overwrites the earlier one. An id beyond the hit count, or
                                    // zero, skips the record like a bad one.
                                    seriesData[Integer.valueOf(id)-1] = m;
                                }
                            } catch (NullPointerException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                // Only the three listed exception types are absorbed per record;
                                // any other, such as a failure parsing the hit itself, reaches the
                                // outer catch and fails the whole request.
                                logger.warn("保单件数计算异常，该条记录不返回，记录信息: " + o, e);
                            }
                        }

                        // 过滤为null的记录
                        List<Map<String,String>> list = new ArrayList<>(seriesData.length);
                        // Compacts the slots while keeping ascending _id order; for example, three
                        // hits with ids 1, 3 and 4 leave slots [a, null, c], since id 4 is out of
                        // range, which become [a, c].
                        for (Map m : seriesData) {
                            if (m != null) {
                                list.add(m);
                            }
                        }

                        Map<String,String>[] newArray = new HashMap[0];
                        // Passing a zero-length array makes toArray allocate a new array sized to
                        // the list.
                        seriesData = list.toArray(newArray);
                    }
                }
            }
        }catch (Exception e){
            logger.error("保单件数出错时间："+DateUtils.getTime());
            e.printStackTrace();
            return AjaxResult.error("获取数据失败");
        }

        Map data = new HashMap(); //最终的数据集
        data.put("seriesData",seriesData);
        logger.info("出保单件数时间："+DateUtils.getTime());
        return AjaxResult.success("保单件数分布数据返回成功!",data);
    }

    /**
     * 客户年龄段性别分布
     */
    @GetMapping("/ageSexDis")
    @ResponseBody
    public AjaxResult ageSexDis(){
        List legendData = new ArrayList();
        legendData.add("男");
        legendData.add("女");

        List xaxisData = new ArrayList();
        xaxisData.add("儿童");
        xaxisData.add("少年");
        xaxisData.add("青年");
        xaxisData.add("中年");
        xaxisData.add("老年");

        List seriesData = new ArrayList();
        try{
            logger.info("进客户年龄段时间："+DateUtils.getTime());
            // No size is given, so at most 10 documents come back, exactly enough for two genders
            // times five age bands.
            Request scriptRequest = new Request("GET", "/shanglifeecif.age_sex_distribution/_search?pretty=true");
            Response response = restClient.performRequest(scriptRequest);
            logger.info("客户年龄段请求响应时间："+DateUtils.getTime());
            String jsonStr = EntityUtils.toString(response.getEntity());
            if(StringUtils.isNotEmpty(jsonStr)){
                JSONObject jsonObject = JSONUtil.parseObj(jsonStr);
                jsonObject = jsonObject.getJSONObject("hits");
                if(jsonObject != null){
                    JSONArray hits = jsonObject.getJSONArray("hits");
                    if(hits != null && hits.size() > 0){
                        // Slot i of each array holds the count for xaxisData label i; a band with
                        // no matching document stays null in the output.
                        String[] manNum = new String[5];
                        String[] womanNum = new String[5];
                        for (Object o : hits) {
                            JSONObject object = JSONUtil.parseObj(o);
                            if(object != null){
                                JSONObject source = object.getJSONObject("_source");
                                String gender = source.getStr("gender");
                                // A missing labelname throws on trim and fails the whole request
                                // through the outer catch.
                                String labelname = source.getStr("labelname").trim();
                                String cusnum = source.getStr("cusnum");
                                // Only the string "0" counts as male; any other gender value, null
                                // included, is filed under female.
                                if("0".equals(gender)){
                                    //男
                                    if("儿童".equals(labelname)){
                                        manNum[0] = cusnum;
                                    }else if("少年".equals(labelname)){
                                        manNum[1] = cusnum;
                                    }else if("青年".equals(labelname)){
                                        manNum[2] = cusnum;
                                    }else if("中年".equals(labelname)){
                                        manNum[3] = cusnum;
                                    }else{
                                        manNum[4] = cusnum;
                                    }
                                }else{
                                    //女
                                    if("儿童".equals(labelname)){
                                        womanNum[0] = cusnum;
                                    }else if("少年".equals(labelname)){
                                        womanNum[1] = cusnum;
                                    }else if("青年".equals(labelname)){
                                        womanNum[2] = cusnum;
                                    }else if("中年".equals(labelname)){
                                        womanNum[3] = cusnum;
                                    }else{
                                        womanNum[4] = cusnum;
                                    }
                                }
                            }
                        }
                        // The arrays are added in legendData order, so series i belongs to legend
                        // entry i; without hits seriesData stays empty while legend and x-axis are
                        // still returned.
                        seriesData.add(manNum);
                        seriesData.add(womanNum);
                    }
                }
            }
        }catch (Exception e){
            logger.info("客户年龄段报错时间："+DateUtils.getTime());
            e.printStackTrace();
            return AjaxResult.error("获取数据失败");
        }

        Map data = new HashMap<>(); //最终的数据集
        data.put("legendData",legendData);
        data.put("xaxisData",xaxisData);
        data.put("seriesData",seriesData);
        logger.info("出客户年龄段时间："+DateUtils.getTime());
        return AjaxResult.success("客户年龄段性别分布数据返回成功!",data);
    }

    /**
     * 有效客户变化趋势
     */
    @GetMapping("/effectiveCustomer")
    @ResponseBody
    public AjaxResult effectiveCustomer(){
        List<String> xaxisData = new ArrayList<>(); //X轴
        List seriesData = new ArrayList();          //y轴
        // One series map per customer class code 1 to 4, filled after the search from mapData.
        Map map1 = new HashMap();
        Map map2 = new HashMap();
        Map map3 = new HashMap();
        Map map4 = new HashMap();

        List list1 = new ArrayList();
        List list2 = new ArrayList();
        List list3 = new ArrayList();
        List list4 = new ArrayList();
        // map serves only as a set of dates already put on the x-axis; mapData holds cnum keyed by
        // date and class code joined into one string.
        Map map = new HashMap();
        Map mapData = new HashMap();

        try{
            logger.info("进有效客户时间："+DateUtils.getTime());
            // Sorting on fadatey ascending with size=100 puts the x-axis in ascending fadatey
            // order and caps the input at 100 date and class rows.
            Request scriptRequest = new Request("GET", "/shanglifeecif.effectivecustomer/_search?sort=fadatey:asc&size=100&pretty=true");
            Response response = restClient.performRequest(scriptRequest);
            logger.info("有效客户请求响应时间："+DateUtils.getTime());
            String jsonStr = EntityUtils.toString(response.getEntity());
            if(StringUtils.isNotEmpty(jsonStr)){
                JSONObject jsonObject = JSONUtil.parseObj(jsonStr);
                jsonObject = jsonObject.getJSONObject("hits");
                if(jsonObject != null){
                    JSONArray hits = jsonObject.getJSONArray("hits");
                    if(hits != null && hits.size() > 0){
                        for (Object o : hits) {
                            JSONObject object = JSONUtil.parseObj(o);
                            if(object != null){
                                JSONObject source = object.getJSONObject("_source");
                                String fadatey = source.getStr("fadatey").trim();
                                String custclass = source.getStr("custclass").trim();
                                String cnum = source.getStr("cnum").trim();
                                // Each distinct fadatey is added to the x-axis once, at its first
                                // appearance.
                                if(!map.containsKey(fadatey)){
                                    xaxisData.add(fadatey);
                                    map.put(fadatey,fadatey);
                                }
                                // The key is the two strings concatenated, so fadatey "A" with
                                // custclass "2" is stored under "A2"; a repeated date and class
                                // pair keeps the last cnum.
                                mapData.put(fadatey+custclass,cnum);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.info("有效客户报错时间："+DateUtils.getTime());
            e.printStackTrace();
            return AjaxResult.error("获取数据失败");
        }
        // Reached only when the search succeeded; gives every series exactly one entry per x-axis
        // label, null where a date has no document for that class code.
        for(int i=0;i<xaxisData.size();i++){
            list1.add(mapData.get(xaxisData.get(i)+"1"));
            list2.add(mapData.get(xaxisData.get(i)+"2"));
            list3.add(mapData.get(xaxisData.get(i)+"3"));
            list4.add(mapData.get(xaxisData.get(i)+"4"));
        }
        // Series order and class codes are fixed: map1 takes suffix "1", map2 "2", map3 "3" and
        // map4 "4".
        map1.put("name","钻石");
        map1.put("data",list1);
        map2.put("name","白金");
        map2.put("data",list2);
        map3.put("name","黄金");
        map3.put("data",list3);
        map4.put("name","普通");
        map4.put("data",list4);
        // On success all four series are returned, with empty data lists when no hits came back,
        // whereas the other endpoints leave seriesData empty.
        seriesData.add(map1);
        seriesData.add(map2);
        seriesData.add(map3);
        seriesData.add(map4);

        Map data = new HashMap<>(); //最终的数据集
        data.put("xaxisData",xaxisData);
        data.put("seriesData",seriesData);
        logger.info("出有效客户时间："+DateUtils.getTime());
        return AjaxResult.success("有效客户数据返回成功!",data);
    }
}
