/*
 * Validates the license file when the servlet starts, then loads applications through the
 * launcher's Starter, and reloads them on any GET or POST to /adminstarter. Launcher settings are
 * read once into a shared static Properties. With a development license, applications load only
 * after a remote check answers with state ok.
 */
package cn.valvovia.xin.admin.controller;

import cn.valvovia.xin.admin.util.Tools;
import cn.valvovia.xin.launcher.license.License;
import cn.valvovia.xin.launcher.license.LicenseValid;
import cn.valvovia.xin.launcher.system.LauncherValid;
import cn.valvovia.xin.launcher.utils.CommonFun;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;

@WebServlet(loadOnStartup = 1, urlPatterns = "/adminstarter")
public class Starter extends HttpServlet {
	/**
	 * Stays null if reading conf/XinLauncher.ini under the working directory fails, since the
	 * static block only prints the IOException.
	 */
	public static Properties configs = null;
	static {
		try {
			configs = CommonFun.loadPropertiesFile(System.getProperty("user.dir") + File.separator + "conf" + File.separator + "XinLauncher.ini");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		//验证授权文件
		LicenseValid.valid();
		// LicenseValid.valid() runs first so License holds the parsed file before isDev is read.
		if (License.getLicense().isDev()) {
			String code = LauncherValid.getCode();
			String url = getHttp().getProperty("http_dev");
			Map<String, Object> params = new HashMap<String, Object>();
			// The server receives the MD5 hex of the machine code as the code parameter, while the
			// raw code goes to Tools.getDevLicense separately.
			params.put("code", DigestUtils.md5Hex(code));
			String json = Tools.getDevLicense(url, code, params);
			Map<String, Object> result = (Map<String, Object>)CommonFun.json2Object(json, Map.class);
			// Any other state leaves applications unloaded until a reload request.
			if ("ok".equals(result.get("state"))) {
				cn.valvovia.xin.launcher.Starter.loadApps();
			}
		} else {
			//调用启动类加载应用
			cn.valvovia.xin.launcher.Starter.loadApps();
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		cn.valvovia.xin.launcher.Starter.reloadApps();
	}
	
	protected Properties getHttp(){
		try {
			CommonFun.loadPropertiesFile(System.getProperty("user.dir") + File.separator + "conf" + File.separator + "XinLauncher.ini");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns the properties loaded at class initialisation; the file read above does not
		// replace them.
		return configs;
	}

}
