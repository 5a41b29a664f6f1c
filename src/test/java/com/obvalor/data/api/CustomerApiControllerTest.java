/*
 * Drives the customer endpoints against the fixture data and checks list filtering and order,
 * detail and overview figures, department visibility for the restricted user, and the CSV exports'
 * headers and rows. Ages and policy periods are computed from today, so expectations follow the
 * relative fixture dates.
 */
package com.obvalor.data.api;

import cn.hutool.core.text.csv.CsvRow;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvalor.data.ElasticsearchTestSupport;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class CustomerApiControllerTest extends ElasticsearchTestSupport {

    /**
     * Read once when the class loads; fixture years are offsets from it.
     */
    private static final int YEAR = LocalDate.now().getYear();

    /** the scustid of each customer on the page, in order */
    private List<String> listIds(String userId, String... params) throws Exception {
        // Walks data.list of the JSON result, keeping the page's order.
        JSONArray list = getJson(userId, "/customer/getCustomerList", params).getJSONObject("data").getJSONArray("list");
        return list.stream().map(o -> ((JSONObject) o).getString("scustid")).collect(Collectors.toList());
    }

    @Test
    void customerListFiltersAndCounts() throws Exception {
        // gender 0 must match two customers; the first listed is S001, whose document id is 1.
        JSONObject data = getJson(ALL_USER, "/customer/getCustomerList", "gender", "0").getJSONObject("data");
        assertEquals(2, data.getIntValue("total"));
        JSONObject first = data.getJSONArray("list").getJSONObject(0);
        assertEquals("S001", first.getString("scustid"));
        assertEquals("1", first.getString("id"));
        // Age is whole years since a birthday on May 1 forty years back, so it is 39 until that
        // day passes this year and 40 after.
        assertEquals(Period.between(LocalDate.of(YEAR - 40, 5, 1), LocalDate.now()).getYears(), first.getIntValue("age"));
    }

    @Test
    void customerListQuery() throws Exception {
        // name and gender combine, so both must hold.
        assertEquals(Arrays.asList("S001"), listIds(ALL_USER, "name", "张", "gender", "0"));
        // ageS and ageE bound the age; only S003 falls between 20 and 30.
        assertEquals(Arrays.asList("S003"), listIds(ALL_USER, "ageS", "20", "ageE", "30"));
        assertEquals(Arrays.asList("S001", "S003"), listIds(ALL_USER, "yx", "0"));
        assertEquals(Arrays.asList("S002"), listIds(ALL_USER, "yx", "1"));
        // An & joins several education values, and any one of them matches.
        assertEquals(Arrays.asList("S001", "S002"), listIds(ALL_USER, "education", "本科&硕士"));
        // must_not switches
        assertEquals(Arrays.asList("S001", "S002"), listIds(ALL_USER, "gzgw", "1"));
        assertEquals(Arrays.asList("S003"), listIds(ALL_USER, "gzgw", "0", "lp", "0"));
        assertEquals(Arrays.asList("S001", "S002"), listIds(ALL_USER, "lp", "1"));
        // an id number is looked for in every kind of id
        assertEquals(Arrays.asList("S002"), listIds(ALL_USER, "idcard", "E1234"));
        // Each query is only a leading fragment of an id number.
        assertEquals(Arrays.asList("S003"), listIds(ALL_USER, "idcard", "DL12"));
        // beside another filter, and for a restricted user, the id number still narrows
        assertEquals(Arrays.asList("S003"), listIds(ALL_USER, "idcard", "DL12", "gender", "0"));
        assertEquals(Arrays.asList("S002"), listIds(DEPT_USER, "idcard", "E1234"));
    }

    @Test
    void customerDetail() throws Exception {
        // The id parameter is the document id, the same value list rows carry as id.
        JSONObject data = getJson(ALL_USER, "/customer/getCustomerById", "id", "1").getJSONObject("data");
        JSONObject info = data.getJSONObject("custInfo");
        assertEquals("张三", info.getString("name"));
        assertEquals("全部可见", info.getString("label50"));
        JSONObject ship = data.getJSONArray("relationship").getJSONObject(0);
        assertEquals("李四", ship.getString("name2"));
        assertEquals(2, data.getJSONArray("insuranceclaimthread").size());
        JSONArray contracts = data.getJSONArray("insurancearrangement");
        // Seven contracts with P4 first, so order is checked as well as count.
        assertEquals(7, contracts.size());
        assertEquals("P4", contracts.getJSONObject(0).getString("policyno"));
        assertEquals("投保", data.getJSONArray("partytimeline").getJSONObject(0).getString("event"));

        // an insured customer's contracts are those that insure it; an unreadable birthday gives no age
        data = getJson(ALL_USER, "/customer/getCustomerById", "id", "2").getJSONObject("data");
        // Age comes back as an empty string rather than being absent.
        assertEquals("", data.getJSONObject("custInfo").getString("age"));
        contracts = data.getJSONArray("insurancearrangement");
        assertEquals(1, contracts.size());
        assertEquals("P1", contracts.getJSONObject(0).getString("policyno"));
    }

    @Test
    void departmentRule() throws Exception {
        // a restricted user searches the relation index, limited to the department
        JSONObject data = getJson(DEPT_USER, "/customer/getCustomerList").getJSONObject("data");
        assertEquals(2, data.getIntValue("total"));
        assertEquals(Arrays.asList("S001", "S002"), listIds(DEPT_USER));
        // Labels on list rows also follow the department: label50 shows the D2 value.
        assertEquals("D2可见", data.getJSONArray("list").getJSONObject(0).getString("label50"));

        // public labels and the department's own
        JSONObject info = getJson(DEPT_USER, "/customer/getCustomerById", "id", "1").getJSONObject("data").getJSONObject("custInfo");
        assertEquals("张三", info.getString("name"));
        // Public labels such as label1 and label74 appear next to the department's own label50.
        assertEquals("高价值", info.getString("label1"));
        assertEquals("D2可见", info.getString("label50"));
        assertEquals("注册官微", info.getString("label74"));

        // a customer outside the department, its id holding a slash: no labels
        info = getJson(DEPT_USER, "/customer/getCustomerById", "id", "2020/3").getJSONObject("data").getJSONObject("custInfo");
        // custInfo must be present but hold no name or label fields.
        assertFalse(info.containsKey("name"));
        assertFalse(info.containsKey("label25"));
    }

    @Test
    void customerOverview() throws Exception {
        JSONObject data = getJson(ALL_USER, "/customer/getCustomerOverViewById", "id", "1").getJSONObject("data");
        JSONObject info = data.getJSONObject("custInfo");
        // regular premiums 1000 (next due next year: unpaid), 700 (due this year) and 400 (last payment
        // due next year: unpaid); single premium 2000 this year (unpaid) and 3000 in an earlier year
        assertEquals("4100.0", info.getString("prem"));
        assertEquals("3400.0", info.getString("handedinprem"));
        assertEquals("13600.0", info.getString("sumprem"));
        assertEquals(5, info.getIntValue("novpolicy"));
        assertEquals(2, info.getIntValue("noivpolicy"));
        JSONArray months = data.getJSONObject("lineBarChartData").getJSONObject("expectedData").getJSONArray("data");
        // Twelve monthly slots starting with January; a month with nothing expected holds the
        // string "0", not "0.0".
        assertEquals(Arrays.asList("0", "0", "1700.0", "0", "0", "0", "0", "400.0", "0", "0", "0", "0"), months);
        JSONObject claims = data.getJSONObject("insuranceclaimthread");
        assertEquals("是", claims.getString("isClaim"));
        assertEquals("1500.5", claims.getString("claimAmount"));
        assertEquals(150000.0, data.getJSONObject("majorCategorie").getDoubleValue("人寿保险"));
        assertEquals(5000.0, data.getJSONObject("majorCategorie").getDoubleValue("医疗险"));

        // first policy period: from the first policy's first payment to today
        LocalDate today = LocalDate.now();
        long insureDay = ChronoUnit.DAYS.between(LocalDate.of(YEAR - 10, 1, 1), today);
        // Days are split into 365-day years: 3660 days reads "10年10天".
        assertEquals(insureDay / 365 + "年" + insureDay % 365 + "天", info.getString("insureDay"));
        // continuous cover: the cancelled P4's own dates merged with the overlapping P5, then the first
        // long-term valid policy from its first payment to today; later valid policies do not count
        long cover = ChronoUnit.DAYS.between(LocalDate.of(YEAR - 10, 1, 1), LocalDate.of(YEAR - 10, 9, 1))
                + ChronoUnit.DAYS.between(LocalDate.of(YEAR - 5, 3, 1), today);
        assertEquals(cover + "天", info.getString("guaranteeDay"));
    }

    @Test
    void coverNeverLongerThanTheFirstPolicyPeriod() throws Exception {
        // For a first policy that began ten days ago, both figures are ten days, and the cover
        // cannot exceed the period.
        JSONObject info = getJson(ALL_USER, "/customer/getCustomerOverViewById", "id", "2020/3").getJSONObject("data").getJSONObject("custInfo");
        assertEquals("0年10天", info.getString("insureDay"));
        assertEquals("10天", info.getString("guaranteeDay"));
    }

    @Test
    void exportWritesEveryMatchingCustomer() throws Exception {
        // One header row plus three customer rows, in the export's column order.
        List<CsvRow> rows = getCsv("/customer/export");
        assertEquals(Arrays.asList("核心客户号", "客户号", "姓名", "证件类型", "证件号码", "性别", "年龄", "出生日期", "客户等级",
                "客户类型", "省份", "学历", "是否有效客户", "年收入(万)", "保单件数"), rows.get(0));
        assertEquals(4, rows.size());
        int age = Period.between(LocalDate.of(YEAR - 40, 5, 1), LocalDate.now()).getYears();
        // Core id, id number and birthday come back with a leading tab; id numbers keep all but
        // their last six characters, so an 18-character number keeps 12.
        assertEquals(Arrays.asList("\tS001", "K001", "张三", "身份证", "\t110101198005******", "男", String.valueOf(age),
                "\t" + (YEAR - 40) + "-05-01", "钻石", "投保人", "广东省", "本科", "有效", "20", "3"), rows.get(1));
        // an unreadable birthday: the row is still written
        assertEquals(Arrays.asList("\tS002", "K002", "李四", "护照", "\tE12******", "女", "", "", "普通",
                "被保人", "上海市", "硕士", "无效", "8", "1"), rows.get(2));
        assertEquals("驾驶证", rows.get(3).get(3));
        assertEquals("", rows.get(3).get(10));
    }

    @Test
    void duplicateExports() throws Exception {
        List<String> header = Arrays.asList("核心客户号", "姓名", "证件类型", "证件号码", "性别", "出生日期");
        // Header plus two rows; only the second row's name and id type are checked.
        List<CsvRow> rows = getCsv("/customer/exportSameZero");
        assertEquals(header, rows.get(0));
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("张三", "身份证"), rows.get(2).subList(1, 3));

        rows = getCsv("/customer/exportSameOne");
        assertEquals(2, rows.size());
        // Here the birthday has no leading tab, unlike the main export.
        assertEquals(Arrays.asList("\tS002", "李四", "护照", "\tE12******", "女", "1990-01-01"), rows.get(1));

        rows = getCsv("/customer/exportSameTwo");
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("\tS003", "王五", "驾驶证", "\tDL1******", "男", ""), rows.get(1));
    }

    @Test
    void dataCleaningAddsTheColumnOfItsType() throws Exception {
        // sameType 12 must add education as a seventh column, index 6, after the same six columns
        // the duplicate exports use.
        List<CsvRow> rows = getCsv("/customer/dataCleaning", "sameType", "12");
        assertEquals("学历", rows.get(0).get(6));
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("\tS004", "赵六", "其它证件类型", "\tA123******", "女", "\t1985-02-03", "硕士"), rows.get(1));
    }

    @Test
    void unknownUserGetsAnErrorResult() throws Exception {
        // An id with no sys_user row, for which selectUserById returns null, must get code 500,
        // the code AjaxResult.error sets.
        assertEquals(500, getJson("999999", "/customer/getCustomerList").getIntValue("code"));
    }
}
