/*
 * Serves /charthandler.do?method=query for charts. It picks a ChartHandler by the dataPattern
 * field of the JSON parameter and hands it the PDS host, service name and gateway host from
 * configuration. It returns the handler's JSON with status 0; an unknown pattern, or any exception
 * from the handler, yields status -1 and a message instead.
 */
package com.renrirex.chart.servlet;

import com.alibaba.fastjson.JSONObject;
import com.renrirex.chart.servlet.handler.ChartHandler;
import com.renrirex.chart.servlet.handler.ChartHandlerFactory;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/charthandler.do")
public class ChartHandlerController {

	private static final long serialVersionUID = -7408768488025296327L;
	
	private static final Logger logger = LoggerFactory.getLogger(ChartHandlerController.class);
	
	@Autowired
	private HttpServletRequest request;

	@Value("${pds.host}")
	private String pdsHost;
	
	@Value("${pds.rest_service_name}")
	private String pdsRestServiceName;
	
	@Value("${pds.gateway_host}")
	private String pdsGatewayHost;

	@RequestMapping(params = "method=query", method = RequestMethod.POST)
	public @ResponseBody
	String query(String ajaxParam) {
		JSONObject ajaxParamObject = JSONObject.parseObject(ajaxParam);
		String dataPattern = ajaxParamObject.getString("dataPattern");
		// The factory returns null for every pattern that has no handler, ots included.
		ChartHandler chartHandler = ChartHandlerFactory.getChartHandler(dataPattern,
				ajaxParam);
		// The settings are pushed on each request because the factory builds a new handler every
		// time.
		if (chartHandler != null) {
			chartHandler.setPdsHost(pdsHost);
			chartHandler.setPdsRestServiceName(pdsRestServiceName);
			chartHandler.setPdsGatewayHost(pdsGatewayHost);
		}
		JSONObject resultObj = new JSONObject();
		if (chartHandler == null) {
			logger.error("数据类型错误！");
			resultObj.put("returnMsg", "数据类型错误！");
			resultObj.put("status", -1);
		} else {
			try {
				resultObj = chartHandler.handler(request);
				// Status 0 is written into the handler's own object, replacing any status it set.
				resultObj.put("status", 0);
			} catch (Exception e) {
				e.printStackTrace();
				// When handler throws, the assignment above never happens, so the message goes
				// into the empty object made earlier.
				resultObj.put("returnMsg", "数据类型错误："+e);
				resultObj.put("status", -1);
				logger.error("数据类型错误："+e);
			}
		}

		return resultObj.toJSONString();
	}
}
