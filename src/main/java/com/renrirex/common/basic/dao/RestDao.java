/*
 * Calls a remote HTTP service and parses its JSON reply: invoke joins host, service name and api
 * into the URL, adds each params entry as a query parameter and sends the given method, so both
 * setters must run before the first call.
 */
package com.renrirex.common.basic.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.springframework.stereotype.Repository;

@Repository
public class RestDao {

	private String host;
	private String serviceName;
	private Client client = ClientBuilder.newClient();

	/**
	 * 以method方式调用 http://host/serviceName + api，params作为查询参数，返回的内容按JSON解析；
	 * 调用失败时抛出异常
	 */
	public JSONObject invoke(String method, String api, JSONObject params) throws Exception {
		WebTarget target = client.target("http://" + host + "/" + serviceName + api);
		for (Map.Entry<String, Object> param : params.entrySet()) {
			target = target.queryParam(param.getKey(), param.getValue());
		}
		// Upper-casing lets callers pass "get" or "post"; the whole body is read as a string and
		// then parsed.
		String result = target.request(MediaType.APPLICATION_JSON_TYPE).method(method.toUpperCase(), String.class);
		return JSON.parseObject(result);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
