/*
 * Posts chart queries with the pds data pattern to /charthandler.do, each built from chartRelate
 * legend settings and condition categories: a date axis, instances marked generateInstance and
 * attributes marked generateAttribute. Results are reduced to the axis labels and one "name=data"
 * string per series, so a single comparison checks labels, order and values; the ots pattern and
 * quickSortCategoryLst are tested on their own.
 */
package com.renrirex.chart.servlet.handler;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renrirex.HandlerTestBase;

import org.junit.Test;

public class PdsChartHandlerTest extends HandlerTestBase {

	/** 2026-01-01T00:00Z */
	private static final long T0 = 1767225600000L;
	private static final long HOUR = 3600000L;
	/**
	 * End is inclusive on this axis: T0 to T0+3h by one hour gives four points.
	 */
	private static final String HOURS = "{\"item\":\"time\",\"type\":\"date\",\"returnFormatter\":\"HH:mm\",\"value\":["
			+ T0 + "," + (T0 + 3 * HOUR) + "],\"intervals\":" + HOUR + "}";
	private static final String DEVICES = "{\"item\":\"device\",\"generateInstance\":true,\"value\":[\"dev1\",\"dev2\"],\"label\":[\"一号\",\"二号\"]}";
	private static final String TEMP = "{\"item\":\"measure\",\"generateAttribute\":true,\"value\":[\"temp\"],\"label\":[\"温度\"]}";

	private JSONObject chart(String dataValueType, String chartRelate, String... condition) throws Exception {
		return call("/charthandler.do", "query", "{\"dataPattern\":\"pds\",\"dataValueType\":\"" + dataValueType
				+ "\",\"chartRelate\":" + chartRelate + ",\"condition\":[" + String.join(",", condition) + "]}");
	}

	private static String data(JSONObject result) {
		JSONArray data = new JSONArray();
		for (int i = 0; i < result.getJSONArray("dataValue").size(); i++) {
			JSONObject sery = result.getJSONArray("dataValue").getJSONObject(i);
			data.add(sery.getJSONObject("series").getString("name") + "=" + sery.getJSONArray("data").toJSONString());
		}
		return data.toJSONString();
	}

	@Test
	public void legendByInstanceWithIntervals() throws Exception {
		JSONObject result = chart("real", "{\"legendManualGenerate\":false,\"legendItem\":\"device\"}", HOURS, DEVICES, TEMP);
		assertEquals(0, result.getIntValue("status"));
		assertEquals("[\"00:00\",\"01:00\",\"02:00\",\"03:00\"]", result.getJSONArray("time").toJSONString());
		// In real mode dev1 has no temp record at T0+1h, so that slot is null; series take their
		// names from the category labels.
		assertEquals("[\"一号=[10.5,null,12.5,13.5]\",\"二号=[20.0,21.0,22.0,23.0]\"]", data(result));
	}

	@Test
	public void calendarMonthStepSkipsOffGridRecords() throws Exception {
		String months = "{\"item\":\"month\",\"type\":\"date\",\"returnFormatter\":\"yyyy-MM-dd\",\"value\":[1769817600000,1774915200000],\"intervalsStr\":\"1M\"}";
		String flow = "{\"item\":\"device\",\"generateInstance\":true,\"value\":[\"dev3\"],\"label\":[\"三号\"]}";
		String attribute = "{\"item\":\"measure\",\"generateAttribute\":true,\"value\":[\"flow\"],\"label\":[\"流量\"]}";
		JSONObject result = chart("real", "{\"legendManualGenerate\":false,\"legendItem\":\"device\"}", months, flow, attribute);
		// The expected points are each month's last day, not the 28th repeated, and the series has
		// one value per point.
		assertEquals("[\"2026-01-31\",\"2026-02-28\",\"2026-03-31\"]", result.getJSONArray("month").toJSONString());
		assertEquals("[\"三号=[31.0,28.0,31.5]\"]", data(result));
	}

	@Test
	public void manualLegendOfInstanceAtAttribute() throws Exception {
		JSONObject result = chart("real", "{\"legendManualGenerate\":true,\"legendItem\":[\"dev2@temp\",\"dev1@temp_max\"],\"legendItemLabel\":[\"甲\",\"乙\"]}", HOURS, DEVICES, TEMP);
		// Manual entries are instance@attribute pairs named by legendItemLabel in the same order;
		// dev1@temp_max has values for the first two hours only.
		assertEquals("[\"甲=[20.0,21.0,22.0,23.0]\",\"乙=[11.0,12.0,null,null]\"]", data(result));
		// a manual legend needs no generateAttribute category
		assertEquals("[\"甲=[20.0,21.0,22.0,23.0]\"]", data(chart("real",
				"{\"legendManualGenerate\":true,\"legendItem\":[\"dev2@temp\"],\"legendItemLabel\":[\"甲\"]}", HOURS)));
	}

	@Test
	public void legendByAttributeJoinsGenerateAttributeCategories() throws Exception {
		String stat = "{\"item\":\"stat\",\"generateAttribute\":true,\"value\":[\"max\",\"min\"],\"label\":[\"最大\",\"最小\"]}";
		JSONObject result = chart("real", "{\"legendManualGenerate\":false,\"legendItem\":\"stat\"}", HOURS, DEVICES, TEMP, stat);
		// One series per stat value; the max series carries the same data as dev1@temp_max in the
		// manual-legend test.
		assertEquals("[\"最大=[11.0,12.0,null,null]\",\"最小=[9.0,8.0,null,null]\"]", data(result));
	}

	@Test
	public void otherValueTypeReadsRawRecordsAtEachTime() throws Exception {
		JSONObject result = chart("avg", "{\"legendManualGenerate\":false,\"legendItem\":\"device\"}", HOURS, DEVICES, TEMP);
		// A value type other than real fills the T0+1h slot with dev1's last value before it,
		// 10.5, where real mode gave null.
		assertEquals("[\"一号=[10.5,10.5,12.5,13.5]\",\"二号=[20.0,21.0,22.0,23.0]\"]", data(result));
	}

	@Test
	public void otsPatternIsRejected() throws Exception {
		JSONObject result = call("/charthandler.do", "query", "{\"dataPattern\":\"ots\"}");
		assertEquals(-1, result.getIntValue("status"));
		assertEquals("数据类型错误！", result.getString("returnMsg"));
	}

	@Test
	public void quickSortCategoryLstOrdersByOrder() {
		JSONArray categories = JSONArray.parseArray("[{\"order\":3},{\"order\":1},{\"order\":2},{\"order\":1}]");
		// The constructor gets null, which this call tolerates; the range is inclusive, so size()
		// - 1 is the last index, and equal orders are allowed.
		new PdsChartHandler(null).quickSortCategoryLst(categories, 0, categories.size() - 1);
		assertEquals("[{\"order\":1},{\"order\":1},{\"order\":2},{\"order\":3}]", categories.toJSONString());
	}
}
