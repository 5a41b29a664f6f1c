package com.obvalor.data.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 地址解析
 */
public class AddressResolutionUtil {

    /** 地址开头的省级行政区: 省, 自治区, 直辖市, 特别行政区 */
    private static final Pattern PROVINCE = Pattern.compile(
            "^([^省市区]+?(?:省|自治区)|北京市|天津市|上海市|重庆市|香港特别行政区|澳门特别行政区)");

    /**
     * 解析地址
     *
     * @param address 地址
     * @return 含一个 province 的 map 的列表, 找不到省级部分时为空列表
     */
    public static List<Map> addressResolution(String address) {
        List<Map> list = new ArrayList<>();
        Matcher m = PROVINCE.matcher(address.trim());
        if (m.find()) {
            Map<String, String> row = new HashMap<>();
            row.put("province", m.group(1));
            list.add(row);
        }
        return list;
    }
}
