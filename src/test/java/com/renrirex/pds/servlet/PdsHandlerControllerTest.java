/*
 * Tests /pdshandler.do: query reads dev1@temp from T0 to T0+4h on a grid of the given intervals,
 * cut by limit and offset, and querySnapshot returns the series' latest record; bad parameters and
 * an unknown series give error messages.
 */
package com.renrirex.pds.servlet;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.renrirex.HandlerTestBase;

import org.junit.Test;

public class PdsHandlerControllerTest extends HandlerTestBase {

	/** 2026-01-01T00:00Z; dev1@temp has records at T0, T0+2h, T0+3h and one of quality 0 at T0+4h */
	private static final long T0 = 1767225600000L;
	private static final long HOUR = 3600000L;

	private JSONObject query(String intervals, String limit, String offset) throws Exception {
		return call("/pdshandler.do", "query", "{\"instance\":\"dev1\",\"attribute\":\"temp\",\"time\":{\"timeArea\":["
				+ T0 + "," + (T0 + 4 * HOUR) + "],\"intervals\":\"" + intervals + "\"},\"limit\":\"" + limit
				+ "\",\"offset\":\"" + offset + "\"}");
	}

	@Test
	public void queryKeepsTheRecordAfterAGapAndNullsBadQuality() throws Exception {
		JSONObject result = query(String.valueOf(HOUR), "10", "0");
		assertEquals("0", result.getString("status"));
		// Five hourly slots: T0+1h has no record and is null, the record at T0+2h after the gap is
		// kept, and the quality-0 record at T0+4h is nulled.
		assertEquals("[10.5,null,12.5,13.5,null]", result.getJSONArray("value").toJSONString());
	}

	@Test
	public void queryLimitAndOffsetCutTheGrid() throws Exception {
		// Offset 1 drops the T0 slot and limit 2 keeps the next two: the empty T0+1h slot and
		// 12.5.
		assertEquals("[null,12.5]", query(String.valueOf(HOUR), "2", "1").getJSONArray("value").toJSONString());
	}

	@Test
	public void queryRejectsBadIntervalsLimitAndOffset() throws Exception {
		assertEquals("时间间隔不合法", query("0", "10", "0").getString("returnMsg"));
		assertEquals("记录返回个数不合法", query(String.valueOf(HOUR), "x", "0").getString("returnMsg"));
		JSONObject result = query(String.valueOf(HOUR), "10", "-1");
		assertEquals("-1", result.getString("status"));
		assertEquals("位移个数不合法", result.getString("returnMsg"));
	}

	@Test
	public void snapshotGivesLatestRecord() throws Exception {
		JSONObject result = call("/pdshandler.do", "querySnapshot", "{\"instance\":\"dev1\",\"attribute\":\"temp\"}");
		assertEquals("0", result.getString("status"));
		assertEquals("14.5", result.getString("value"));
		assertEquals(0, result.getIntValue("quality"));
		// The latest record is returned although its quality is 0.
		assertEquals(T0 + 4 * HOUR, result.getLongValue("timestamp"));
	}

	@Test
	public void snapshotOfUnknownSeriesFails() throws Exception {
		JSONObject result = call("/pdshandler.do", "querySnapshot", "{\"instance\":\"dev9\",\"attribute\":\"temp\"}");
		assertEquals("-1", result.getString("status"));
		assertEquals("record key is null", result.getString("returnMsg"));
	}
}
