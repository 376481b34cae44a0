/*
 * Serves /statementcolshandler.do?method=query by fetching column data for a SQL code from the
 * same service, through RestDao rather than a JAX-RS call. query reads sqlCode from the JSON
 * parameter and takes the caller's token. getResultBySqlCode then points the DAO at the configured
 * host and service name and issues a GET on /api/sql_columns/ plus the encoded code, passing the
 * token. The reply goes back as JSON text; a missing or dot-only code, or any exception, yields an
 * empty object.
 */
package com.renrirex.ccs.servlet;

import com.alibaba.fastjson.JSONObject;
import com.renrirex.common.basic.dao.RestDao;
import com.renrirex.common.oldrest.RestController;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.UriUtils;

@Controller
@RequestMapping(value = "/statementcolshandler.do")
public class StatemantColsServiceController {
	
	private RestController restController = new RestController();
	private static final Logger logger = LoggerFactory.getLogger(StatemantColsServiceController.class);
	
	/**
	 * ccs的host
	 */
	@Value("${ccs.host}")
	private String host;
	
	/**
	 * ccs的rest_service_name
	 */
	@Value("${ccs.rest_service_name}")
	private String webname;
	
	@Autowired
	private RestDao dao;
	
	/**
	 * The encoded code is appended to this path prefix; the DAO receives the host and service name
	 * separately.
	 */
	private String api = "/api/sql_columns/";
	
	@Autowired
	private HttpServletRequest request;

	private Client client = ClientBuilder.newClient();

	@RequestMapping(params = "method=query", method = RequestMethod.POST)
	public @ResponseBody
	String query(String ajaxParam) {
		// The URL is logged and passed on, but the request itself is addressed through the DAO
		// settings.
		String ccs_url = "http://" + host + "/" + webname + "/api";
		logger.info("成功读取ccs配置文件，路径为："+ccs_url);
		// 获取token
		String token = restController.getToken(request);

		JSONObject ajaxParamObject = JSONObject.parseObject(ajaxParam);
		String sqlCode = ajaxParamObject.getString("sqlCode");
		JSONObject resultObj = getResultBySqlCode(sqlCode, ccs_url, token);
		return resultObj.toJSONString();
	}
	
	private JSONObject getResultBySqlCode(String sqlCode, String ccs_url, String token) {
		JSONObject restInfo = new JSONObject();
		try {
			// Host and service name are set on the injected DAO before each call.
			dao.setHost(host);
			dao.setServiceName(webname);
			// Encoding leaves dots alone, so a segment of . or .. would change the path; these and
			// null are answered with the empty object.
			if (sqlCode == null || ".".equals(sqlCode) || "..".equals(sqlCode)) {
				return restInfo;
			}
			// A code such as a/b becomes /api/sql_columns/a%2Fb, keeping it a single path segment.
			String apiStr = api + UriUtils.encodePathSegment(sqlCode, "UTF-8");
			JSONObject mapIn = new JSONObject();
			mapIn.put("token", token);
			restInfo = dao.invoke("get", apiStr, mapIn);
		} catch (Exception e) {
			// The error is printed and not rethrown, so the caller gets the empty object unless
			// invoke had already returned.
			e.printStackTrace();
		}
		return restInfo;
	}

	
}
