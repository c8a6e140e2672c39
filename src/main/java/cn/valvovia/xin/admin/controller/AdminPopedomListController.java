/*
 * Builds a JSON status object from the static License state and writes it as the GET response;
 * nothing from the request is read. When License.validLicense is set, it reports the license's
 * company and application list; otherwise it reports the stored License.error text.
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
 * Reports the current license state and licensed applications as JSON.
 */
@WebServlet(loadOnStartup = 1, urlPatterns = "/license")
public class AdminPopedomListController extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> map = new HashMap<>();
        // The flag is checked before getLicense is called, so the license object is read only
        // after validation has already succeeded.
        if (License.validLicense) {
            License license = License.getLicense();
            map.put("license", true);
            map.put("company", license.getCompany());
            map.put("appList", license.getApplications());
        } else {
            map.put("license", false);
            map.put("error", License.error);
        }
        // The content type is JavaScript rather than JSON, and caching is turned off so that each
        // poll gets the current license state.
        resp.setContentType("text/javascript;charset=UTF-8");
        resp.setHeader("Cache-Control", "no-cache");
        Writer writer = resp.getWriter();
        writer.write(JSONObject.toJSONString(map));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        super.doGet(req, resp);
    }
}
