/*
 * Returns the session's "token" attribute; request.getSession() creates a session when none
 * exists.
 */
package com.renrirex.common.oldrest;

import javax.servlet.http.HttpServletRequest;

public class RestController {

	/**
	 * 取当前会话中的token，会话中没有时为null
	 */
	public String getToken(HttpServletRequest request) {
		return (String) request.getSession().getAttribute("token");
	}
}
