/*
 * Serves the license status as JSON at /license, built from the static validity flag and error
 * text that license loading leaves on License.
 */
package cn.valvovia.xin.admin.controller;

import cn.valvovia.xin.launcher.license.License;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin模块应用列表获取的控制类
 * 通过判断授权文件是否有效（validLicense）进行授权文件验证，验证通过返回true，不通过则返回false
 */
@WebServlet(loadOnStartup = 1, urlPatterns = "/license")
public class AdminPopedomListController extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Map<String, Object> singApp = new HashMap<String, Object>();
		// With a valid license the reply holds license true, the company and the application list;
		// otherwise it holds license false and the stored error, so clients check the license key
		// first.
		if (License.validLicense) {
			License license = License.getLicense();
			singApp.put("license", true);
			singApp.put("company", license.getCompany());
			singApp.put("applist", license.getApplications());
		} else {
			singApp.put("license", false);
			singApp.put("error", License.error);
		}
		resp.setContentType("text/javascript;charset=UTF-8");
		resp.setHeader("Cache-Control", "no-cache");
		Writer writer = resp.getWriter();
		writer.write(JSONObject.toJSONString(singApp));

	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Calls HttpServlet's own doGet, not the one above, so a POST gets the container's
		// method-not-supported error instead of the status JSON.
		super.doGet(req, resp);
	}

}
