/*
 * Checks the shapes of the chart endpoints: parallel xaxisData and seriesData arrays, pie slices,
 * and series padded with null where a slot has no value. Numbers arrive as strings.
 */
package com.obvalor.data.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvalor.data.ElasticsearchTestSupport;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IndexApiControllerTest extends ElasticsearchTestSupport {

    @Test
    void riskcodeAveragesSumInsuredPerCustomerAndSkipsZeroCounts() throws Exception {
        JSONObject result = getJson(ALL_USER, "/index/riskcode");
        assertEquals(200, result.getIntValue("code"));
        JSONObject data = result.getJSONObject("data");
        JSONArray kinds = data.getJSONArray("xaxisData");
        JSONArray series = data.getJSONArray("seriesData");
        // Positions are looked up by name, so the test does not fix the order of kinds.
        int life = kinds.indexOf("寿险");
        int accident = kinds.indexOf("意外险");
        assertEquals("3", series.getJSONObject(0).getJSONArray("data").get(life));
        // The average is rounded to two decimals, as 1000 / 3 gives 333.33.
        assertEquals("333.33", series.getJSONObject(1).getJSONArray("data").get(life));
        // a count of "0.0" is zero: no division
        assertEquals("0", series.getJSONObject(1).getJSONArray("data").get(accident));
    }

    @Test
    void bdNumDisPlacesSlicesByIdAndDropsABadRecord() throws Exception {
        // A bad fixture record must be dropped, leaving two slices ordered by their id.
        JSONArray slices = getJson(ALL_USER, "/index/bdNumDis").getJSONObject("data").getJSONArray("seriesData");
        assertEquals(2, slices.size());
        assertEquals("1件", slices.getJSONObject(0).getString("name"));
        assertEquals("10", slices.getJSONObject(0).getString("value"));
        assertEquals("2件", slices.getJSONObject(1).getString("name"));
        assertEquals("5", slices.getJSONObject(1).getString("value"));
    }

    @Test
    void ageSexDisFillsTheSlotsOfEachSex() throws Exception {
        JSONArray series = getJson(ALL_USER, "/index/ageSexDis").getJSONObject("data").getJSONArray("seriesData");
        // One series per sex with five age slots each; null marks a slot with no data, not zero.
        assertEquals(Arrays.asList(null, null, "5", null, "2"), series.getJSONArray(0));
        assertEquals(Arrays.asList("3", null, null, null, null), series.getJSONArray(1));
    }

    @Test
    void effectiveCustomerAlignsClassesOneToFourWithTheYears() throws Exception {
        JSONObject data = getJson(ALL_USER, "/index/effectiveCustomer").getJSONObject("data");
        assertEquals(Arrays.asList("2020", "2021"), data.getJSONArray("xaxisData"));
        JSONArray series = data.getJSONArray("seriesData");
        // Series 0 to 3 hold customer classes 1 to 4, each value in the column of its year; a
        // class with no data keeps a list of nulls.
        assertEquals(Arrays.asList("10", null), series.getJSONObject(0).getJSONArray("data"));
        assertEquals(Arrays.asList(null, "20"), series.getJSONObject(1).getJSONArray("data"));
        assertEquals(Arrays.asList(null, null), series.getJSONObject(2).getJSONArray("data"));
        assertEquals(Arrays.asList("40", null), series.getJSONObject(3).getJSONArray("data"));
        // The fourth series, class 4, carries the display name 普通.
        assertEquals("普通", series.getJSONObject(3).getString("name"));
    }
}
