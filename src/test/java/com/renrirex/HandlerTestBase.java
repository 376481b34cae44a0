/*
 * Subclasses send every request through call(), which carries the shared session field, so
 * attributes a test puts there reach the handler. StandInServer.start runs in each subclass's
 * class setup, and MockMvc is rebuilt from the autowired context before each test.
 */
package com.renrirex;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import standin.StandInServer;

/** The application's Spring MVC config on a mock servlet context, with the stand-in server of stubs/ running. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-mvc.xml")
public abstract class HandlerTestBase {

	@Autowired
	private WebApplicationContext context;

	protected MockMvc mvc;
	/**
	 * JUnit 4 makes a new test instance per test method, so each test starts with an empty
	 * session.
	 */
	protected MockHttpSession session = new MockHttpSession();

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandInServer.start();
	}

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	/** POSTs method and ajaxParam to the handler and parses its answer. */
	protected JSONObject call(String url, String method, String ajaxParam) throws Exception {
		// andExpect fails the test on any status other than 200 before the body is parsed, so
		// errors a handler reports inside its JSON reach the caller as fields such as status.
		String body = mvc.perform(post(url).session(session).param("method", method).param("ajaxParam", ajaxParam))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return JSONObject.parseObject(body);
	}
}
