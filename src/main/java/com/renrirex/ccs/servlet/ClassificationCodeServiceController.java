package com.renrirex.ccs.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renrirex.common.oldrest.RestController;
import com.renrirex.common.utils.RedisUtils;

import java.net.URI;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/ccshandler.do")
public class ClassificationCodeServiceController {
	
	/**
	 * Used here only to read the caller's token from the injected request.
	 */
	private RestController restController = new RestController();
	private static final Logger logger = LoggerFactory.getLogger(ClassificationCodeServiceController.class);
	private static final long serialVersionUID = -7367946678946695259L;
	
	@Autowired
	private RedisUtils redisUtils;
	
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
	
	/**
	 * Caching is on only when the property resolves to the exact text true; any other value,
	 * including the default, leaves Redis unused.
	 */
	@Value("${jdt.ccs.cache:'false'}")
	private String ccsCache;
	
	/**
	 * Spring injects a proxy here, so each call sees the request currently being served, with its
	 * token and its session's tenant.
	 */
	@Autowired
	private HttpServletRequest request;

	/**
	 * One client is shared by every request this controller serves; each call builds its own
	 * WebTarget from it.
	 */
	private Client client = ClientBuilder.newClient();

	@RequestMapping(params = "method=query", method = RequestMethod.POST)
	public @ResponseBody
	String query(String ajaxParam) {
		// The base ends in /api; the private helpers append /query or /query/relation to it.
		String ccs_url = "http://" + host + "/" + webname + "/api";
		logger.info("成功读取ccs配置文件，路径为："+ccs_url);
		// 获取token
		String token = restController.getToken(request);

		JSONObject ajaxParamObject = JSONObject.parseObject(ajaxParam);
		String ccsId = ajaxParamObject.getString("ccsId");
		// The tenant is part of the cache key, so one tenant's cached answer is not served to
		// another.
		String tenant = (String) request.getSession().getAttribute("tenant");
		StringBuffer key = new StringBuffer();
		if("true".equals(ccsCache)){
			// For tenant t1 and ccsId A01 the key is jdt:ccs:t1:A01.
			key.append("jdt").append(":").append("ccs").append(":").append(tenant).append(":").append(ccsId);
			String ccsFromRedis = redisUtils.get(key.toString());
			// A blank cached value counts as a miss and falls through to the remote call.
			if(!StringUtils.isBlank(ccsFromRedis)){
				return ccsFromRedis;
			}
		}
		// The result is either the unwrapped service result with status success or a failResult
		// object with status -1.
		JSONObject resultObj = getResultByCcsId(ccsId, ccs_url, token);
		if("true".equals(ccsCache) && "success".equals(resultObj.getString("status"))){
			// When caching is on, every successful remote result is stored, so later calls with the
			// same tenant and id skip the service.
			redisUtils.set(key.toString(), resultObj.toJSONString());
		}
		return resultObj.toJSONString();
	}
	
	@RequestMapping(params = "method=queryRelation", method = RequestMethod.POST)
	public @ResponseBody
	String queryRelation(String ajaxParam) {
		String ccs_url = "http://" + host + "/" + webname + "/api";
		logger.info("成功读取ccs配置文件，路径为："+ccs_url);
		// 获取token
		String token = restController.getToken(request);

		JSONObject ajaxParamObject = JSONObject.parseObject(ajaxParam);
		JSONArray queryCondition = ajaxParamObject.getJSONArray("query_condition");
		String upperNode = ajaxParamObject.getString("upper_node");
		String scope = ajaxParamObject.getString("scope");
		String tenant = (String) request.getSession().getAttribute("tenant");
		StringBuffer key = new StringBuffer();
		if("true".equals(ccsCache)){
			// The condition array is appended as its JSON text, so tenant t1, condition ["a"],
			// upper node n and scope s give jdt:ccsRelationt1:["a"]:n:s, and the same conditions
			// in another order give another key.
			key.append("jdt").append(":").append("ccsRelation").append(tenant).append(":").append(queryCondition).append(":").append(upperNode).append(":").append(scope);
			String ccsFromRedis = redisUtils.get(key.toString());
			// Here only a null counts as a miss, and a stored value is returned as it is.
			if(ccsFromRedis!=null){
				return ccsFromRedis;
			}
		}
		JSONObject resultObj = getResultByRelationId(queryCondition, upperNode, scope, ccs_url, token);
		if("true".equals(ccsCache) && "success".equals(resultObj.getString("status"))){
			redisUtils.set(key.toString(), resultObj.toJSONString());
		}
		return resultObj.toJSONString();
	}

	/**
	 * Sends GET base/query/relation with the token, the encoded condition, the upper node and the
	 * scope. A failure while building the URI or calling the service gives the failResult object.
	 */
	private JSONObject getResultByRelationId(JSONArray queryCondition, String upperNode, String scope,
			String ccs_url, String token) {
		String result = null;
		try {
			StringBuilder url = new StringBuilder();
			url.append(ccs_url).append("/query/relation");
			URI u = new URI(url.toString());
			WebTarget target = client.target(u);
			// The JSON text goes in encoded, since braces in a query value are read as a URI template.
			target = target.queryParam("token", token).queryParam("query_condition", URLEncoder.encode(queryCondition.toJSONString(), "UTF-8")).queryParam("upper_node", upperNode).queryParam("scope", scope);
			result = target.request(MediaType.APPLICATION_JSON_TYPE).method("GET", String.class);
		} catch (Exception e) {
			e.printStackTrace();
			return failResult(e);
		}
		// Parsing runs after the try, so only errors in building or sending the request become a
		// failResult.
		JSONObject obj = JSON.parseObject(result);
		JSONObject retObj = obj.getJSONObject("result");
		// The status is added to the service's own result object, which is the object that gets
		// cached and returned.
		retObj.put("status", "success");
		return retObj;
	}

	/**
	 * The answer when the service can't be asked: status -1 with the exception's message.
	 */
	private JSONObject failResult(Exception e) {
		JSONObject failObj = new JSONObject();
		failObj.put("status", "-1");
		failObj.put("returnMsg", e.getMessage());
		return failObj;
	}

	/**
	 * Sends GET base/query with type, code and token, asks for JSON and returns the body as text;
	 * any error goes to the caller.
	 */
	private String invokeRestApi(String queryType, String code, String ccs_url, String token) throws Exception{
		StringBuilder url = new StringBuilder();
		url.append(ccs_url).append("/query");
		URI u = new URI(url.toString());
		WebTarget target = client.target(u);
		target = target.queryParam("type", queryType).queryParam(
				"code", code).queryParam(
						"token", token);
		String result = target.request(
				MediaType.APPLICATION_JSON_TYPE).method("GET", String.class);
		return result;
	}
	
	/**
	 * Looks up one code with query type item. A thrown exception becomes a failResult; otherwise
	 * the reply's result object is returned with status success.
	 */
	private JSONObject getResultByCcsId(String ccsId, String ccs_url, String token){
		String result = null;
		try {
			result = invokeRestApi("item", ccsId, ccs_url, token);
		} catch (Exception e) {
			e.printStackTrace();
			return failResult(e);
		}
		JSONObject obj = JSON.parseObject(result);
		JSONObject retObj = obj.getJSONObject("result");
		retObj.put("status", "success");
		return retObj;
	}
}
