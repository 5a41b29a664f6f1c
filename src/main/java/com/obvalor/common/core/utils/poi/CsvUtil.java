/*
 * Streams a list of beans to the HTTP response as a UTF-8 CSV attachment. A header row comes from
 * the map's values, then one row per bean whose cells are read through Spring's BeanWrapper from
 * the properties the map's keys name, in the same order. Column order is the map's iteration
 * order, so a fixed layout needs an ordered map.
 */
package com.obvalor.common.core.utils.poi;

import cn.hutool.core.text.csv.CsvWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * CSV 导出: 表头取 header 的值, 每行按 header 的键取对象的属性
 */
public class CsvUtil {

    public static void export(HttpServletRequest request, HttpServletResponse response, String fileName,
                              Map<String, String> header, List<?> beans) throws IOException {
        response.setContentType("text/csv;charset=UTF-8");
        // URLEncoder form-encodes the name, so a space in it becomes '+'.
        response.setHeader("Content-Disposition",
                "attachment;filename=" + URLEncoder.encode(fileName + ".csv", "UTF-8"));
        OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
        // BOM, 让表格软件按 UTF-8 读取中文标题
        out.write('\uFEFF');
        CsvWriter writer = new CsvWriter(out);
        writer.write(header.values().toArray(new String[0]));
        for (Object bean : beans) {
            BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
            // A key that names no readable property, or a null value, gives an empty cell: for
            // keys name and age on a bean whose age is null the cells are the name and "".
            writer.write(header.keySet().stream()
                    .map(key -> wrapper.isReadableProperty(key) ? wrapper.getPropertyValue(key) : null)
                    .map(value -> value == null ? "" : value.toString())
                    .toArray(String[]::new));
        }
        // Flushes so buffered rows reach the response; the stream is not closed here.
        writer.flush();
    }
}
