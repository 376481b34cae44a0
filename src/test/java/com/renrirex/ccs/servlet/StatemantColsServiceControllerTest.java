/*
 * Checks that the /statementcolshandler.do query returns a statement code's columns, that a code
 * containing a slash reaches the service as one path segment, and that ".." or an unknown code
 * gives an empty JSON object.
 */
package com.renrirex.ccs.servlet;

import static org.junit.Assert.assertEquals;

import com.renrirex.HandlerTestBase;

import org.junit.Test;

public class StatemantColsServiceControllerTest extends HandlerTestBase {

	@Test
	public void codeWithSlashIsSentAsOnePathSegment() throws Exception {
		assertEquals("[\"day\",\"device\",\"total\"]",
				call("/statementcolshandler.do", "query", "{\"sqlCode\":\"report/daily\"}").getJSONArray("columns").toJSONString());
	}

	@Test
	public void dotSegmentsAndUnknownCodesGiveEmptyObject() throws Exception {
		assertEquals("{}", call("/statementcolshandler.do", "query", "{\"sqlCode\":\"..\"}").toJSONString());
		assertEquals("{}", call("/statementcolshandler.do", "query", "{\"sqlCode\":\"no_such\"}").toJSONString());
	}
}
