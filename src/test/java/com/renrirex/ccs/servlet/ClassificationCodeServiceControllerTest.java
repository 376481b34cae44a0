/*
 * Tests the /ccshandler.do query and queryRelation methods with a tenant in the session, checking
 * each answer against the copy cached in Redis on localhost:6379 through a separate Jedis
 * connection. A cached entry is then changed by hand to show it is served from Redis, and a host
 * pointed at a closed port shows that a failed call gives status -1 and caches nothing.
 */
package com.renrirex.ccs.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renrirex.HandlerTestBase;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import redis.clients.jedis.Jedis;

public class ClassificationCodeServiceControllerTest extends HandlerTestBase {

	/**
	 * A tenant unique to each test instance keeps keys written by earlier runs from being found.
	 */
	private final String tenant = "t" + System.nanoTime();
	private final Jedis jedis = new Jedis("localhost", 6379);

	@Autowired
	private ClassificationCodeServiceController controller;

	@Test
	public void itemQueryIsCachedPerTenantAndServedFromRedis() throws Exception {
		session.setAttribute("tenant", tenant);
		JSONObject item = call("/ccshandler.do", "query", "{\"ccsId\":\"A0101\"}");
		assertEquals("离心泵", item.getString("name"));
		assertEquals("success", item.getString("status"));
		String key = "jdt:ccs:" + tenant + ":A0101";
		assertEquals(item, JSONObject.parseObject(jedis.get(key)));

		jedis.set(key, "{\"name\":\"cached\"}");
		assertEquals("cached", call("/ccshandler.do", "query", "{\"ccsId\":\"A0101\"}").getString("name"));
	}

	@Test
	public void relationQueryMatchesConditionUnderNodeByScopeAndIsCached() throws Exception {
		session.setAttribute("tenant", tenant);
		String condition = "[{\"type\":\"item\"}]";
		JSONObject all = call("/ccshandler.do", "queryRelation",
				"{\"query_condition\":" + condition + ",\"upper_node\":\"A\",\"scope\":\"all\"}");
		assertEquals("success", all.getString("status"));
		assertEquals("[\"A0101\",\"A0102\",\"A02\"]", codes(all));
		// The relation key joins ccsRelation and the tenant with no colon, then the raw condition
		// JSON, upper node and scope with colons.
		String key = "jdt:ccsRelation" + tenant + ":" + condition + ":A:all";
		assertEquals(all, JSONObject.parseObject(jedis.get(key)));

		// Scope child keeps only A02, so A0101 and A0102 match under scope all only as deeper
		// descendants of A.
		JSONObject children = call("/ccshandler.do", "queryRelation",
				"{\"query_condition\":" + condition + ",\"upper_node\":\"A\",\"scope\":\"child\"}");
		assertEquals("[\"A02\"]", codes(children));
	}

	@Test
	public void unreachableServiceGivesStatusMinusOneAndNothingIsCached() throws Exception {
		session.setAttribute("tenant", tenant);
		Object host = ReflectionTestUtils.getField(controller, "host");
		// Connecting to port 1 on localhost is expected to fail; the old host goes back in finally
		// because the Spring context, and this controller with it, is shared by later tests.
		ReflectionTestUtils.setField(controller, "host", "localhost:1");
		try {
			assertEquals("-1", call("/ccshandler.do", "query", "{\"ccsId\":\"A0101\"}").getString("status"));
			assertNull(jedis.get("jdt:ccs:" + tenant + ":A0101"));
			assertEquals("-1", call("/ccshandler.do", "queryRelation",
					"{\"query_condition\":[],\"upper_node\":\"A\",\"scope\":\"all\"}").getString("status"));
			assertNull(jedis.get("jdt:ccsRelation" + tenant + ":[]:A:all"));
		} finally {
			ReflectionTestUtils.setField(controller, "host", host);
		}
	}

	private static String codes(JSONObject result) {
		JSONArray codes = new JSONArray();
		for (int i = 0; i < result.getJSONArray("items").size(); i++) {
			codes.add(result.getJSONArray("items").getJSONObject(i).getString("code"));
		}
		return codes.toJSONString();
	}
}
