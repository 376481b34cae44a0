/*
 * Spring MVC controller that serves two POST actions on /pdshandler.do, chosen by the method
 * request parameter, and reads time-series data from a PDS gateway through one static client. On
 * first use, either action creates that client under a class-level lock. Each action then takes
 * the token from the HTTP session and resolves the instance and attribute names to a record key.
 * The reply is a JSON string whose status is "0" on success or "-1" with a message. query lines up
 * scanned records against a list of requested timestamps, while querySnapshot returns only the
 * latest value.
 */
package com.renrirex.pds.servlet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renrirex.common.utils.DateUtils;
import com.renrirex.xinsight.pds.client.PdsClient;
import com.renrirex.xinsight.pds.client.PdsRecordScanner;
import com.renrirex.xinsight.pds.client.exceptions.PdsDataException;
import com.renrirex.xinsight.pds.client.model.PdsRecordKey;
import com.renrirex.xinsight.pds.client.model.PdsRecordValue;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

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
@RequestMapping("/pdshandler.do")
public class PdsHandlerController {
  private static final Logger logger = LoggerFactory.getLogger(PdsHandlerController.class);
  /**
   * Shared by all requests; whichever action runs first builds it with the gateway host, port 8000
   * and a 10000 timeout, and later requests reuse it.
   */
  public static PdsClient pdsClient;
  @Autowired
  private HttpServletRequest request;
  @Value("${pds.host}")
  private String pdsHost;
  @Value("${pds.rest_service_name}")
  private String pdsRestServiceName;
  @Value("${pds.gateway_host}")
  private String pdsGatewayHost;
  @RequestMapping(params = "method=query", method = RequestMethod.POST)
  @ResponseBody
  public String query(String ajaxParam) {
    // Locking on the class stops two concurrent first requests from each creating a client.
    synchronized (PdsHandlerController.class) {
      if(pdsClient==null) {
      	pdsClient = new PdsClient(pdsGatewayHost, 8000);
      	logger.info("PdsHandlerController pdsClient pdsGatewayHost is:"+pdsGatewayHost);
      	pdsClient.setTimeOut(10000L);
      }
    }
    JSONObject ajaxParamObject = JSONObject.parseObject(ajaxParam);
    String instance = ajaxParamObject.getString("instance");
    String attribute = ajaxParamObject.getString("attribute");
    JSONObject timeObj = ajaxParamObject.getJSONObject("time");
    JSONArray timeArea = timeObj.getJSONArray("timeArea");
    String intervalsStr = timeObj.getString("intervals");
    String limitStr = ajaxParamObject.getString("limit");
    String offsetStr = ajaxParamObject.getString("offset");
    JSONObject resultObj = new JSONObject();
    // isNumeric accepts digits only, so a sign or decimal point fails here, and zero is rejected
    // as well.
    if(!StringUtils.isNumeric(intervalsStr) || 0L==new Long(intervalsStr)) {
    	resultObj.put("status", "-1");
    	resultObj.put("returnMsg", "时间间隔不合法");
    	return resultObj.toJSONString();
    }
    if(!StringUtils.isNumeric(limitStr)) {
    	resultObj.put("status", "-1");
    	resultObj.put("returnMsg", "记录返回个数不合法");
    	return resultObj.toJSONString();
    }
    if(!StringUtils.isNumeric(offsetStr)) {
    	resultObj.put("status", "-1");
    	resultObj.put("returnMsg", "位移个数不合法");
    	return resultObj.toJSONString();
    }
    // Only the first and last entries of timeArea are read, as the range start and end.
    long startTimeStamp = (Long)timeArea.get(0);
    long endTimeStamp = (Long)timeArea.get(timeArea.size()-1);
    long intervals = new Long(intervalsStr);
    int offset = new Integer(offsetStr);
    // The start is moved forward by offset whole intervals; for example, start 1000 with intervals
    // 60 and offset 2 passes 1120.
    List<Long> timeLst = DateUtils.getTimeLstByIntervals(startTimeStamp+intervals*offset, endTimeStamp, intervals);
    if(timeLst == null || timeLst.isEmpty()) {
    	resultObj.put("status", "-1");
    	resultObj.put("returnMsg", "查询失败");
    	return resultObj.toJSONString();
    }
    String token = (String)request.getSession().getAttribute("token");
    PdsRecordKey pdsRecordKey = pdsClient.getIdByName(token, instance, attribute);
    logger.info("PdsHandlerController query instance is:"+instance+";attribute is:"+attribute+"timeArea is:"+timeArea.toJSONString()+";intervals is:"+intervals);
    PdsRecordScanner scanner = null;
    	try {
    		// The end bound passed is one greater than the last requested time. A PdsDataException
    		// is only printed, which leaves scanner null and produces the failure reply below.
    		scanner = pdsClient.getRecords(token, pdsRecordKey, timeLst.get(0), timeLst.get(timeLst.size()-1)+1L, intervals);
    	} catch (PdsDataException e) {
    		e.printStackTrace();
    	}
    	if(scanner==null){
    		resultObj.put("status", "-1");
            resultObj.put("returnMsg", "查询失败");
            return resultObj.toJSONString();
    	}
    	Iterator<PdsRecordValue> iter = scanner.iterator();
    	JSONArray oneValueLst = new JSONArray();
    	int timeLstIter = 0;
    	// Capping by the list size keeps every timeLst.get index in range, whatever limit the
    	// client sent.
    	int limit = Math.min(new Integer(limitStr), timeLst.size());
    	// Records and requested times are walked forward together, and the output never holds more
    	// than limit entries.
    	while(iter.hasNext() && timeLstIter<limit) {
    		PdsRecordValue recordValue = iter.next();
    		long reqTime = timeLst.get(timeLstIter);
    		long pdsTime = recordValue.getTimestamp();
    		if(pdsTime==reqTime) {
    			// Any value whose quality is not 192 is reported as null.
    			oneValueLst.add(recordValue.getQuality()!=192L?null:recordValue.getDoubleValue());
    			timeLstIter++;
    			continue;
    		}
    		// requested times with no record get a null value
    		while(reqTime<pdsTime && timeLstIter < limit) {
    			oneValueLst.add(null);
    			timeLstIter++;
    			if(timeLstIter >= limit) {
    				break;
    			}
    			reqTime = timeLst.get(timeLstIter);
    		}
    		if(pdsTime==reqTime && timeLstIter < limit) {
    			oneValueLst.add(recordValue.getQuality()!=192L?null:recordValue.getDoubleValue());
    			timeLstIter++;
    		}
    	}
    	// The scanner is closed only on the success path, after the loop ends.
    	scanner.close();
		resultObj.put("status", "0");
		resultObj.put("returnMsg", "查询成功");
		resultObj.put("value", oneValueLst);
		return resultObj.toJSONString();
  }
  
  @RequestMapping(params = "method=querySnapshot", method = RequestMethod.POST)
  @ResponseBody
  public String querySnapshot(String ajaxParam) {
	  synchronized (PdsHandlerController.class) {
		  if(pdsClient==null) {
			  pdsClient = new PdsClient(pdsGatewayHost, 8000);
			  logger.info("PdsHandlerController pdsClient pdsGatewayHost is:"+pdsGatewayHost);
			  pdsClient.setTimeOut(10000L);
		  }
	  }
	  String token = (String)request.getSession().getAttribute("token");
	  JSONObject ajaxParamObject = JSONObject.parseObject(ajaxParam);
	  String instance = ajaxParamObject.getString("instance");
	  String attribute = ajaxParamObject.getString("attribute");
	  
	  JSONObject resultObj = new JSONObject();
	  // The key is resolved outside the try, so only getSnapshot failures become the "-1" reply.
	  PdsRecordKey pdsRecordKey = pdsClient.getIdByName(token, instance, attribute);
	  PdsRecordValue pdsRecordValue;
	  try {
		pdsRecordValue = pdsClient.getSnapshot(token, pdsRecordKey);
		// The snapshot value is sent as a string, with its quality and timestamp passed through
		// unchanged.
		resultObj.put("value", pdsRecordValue.getStringValue());
		resultObj.put("quality", pdsRecordValue.getQuality());
		resultObj.put("timestamp", pdsRecordValue.getTimestamp());
	} catch (PdsDataException e) {
		e.printStackTrace();
		resultObj.put("status", "-1");
		resultObj.put("returnMsg", e.getMessage());
		return resultObj.toJSONString();
	}
	resultObj.put("status", "0");
	resultObj.put("returnMsg", "查询成功");
	return resultObj.toJSONString();
  }
}
