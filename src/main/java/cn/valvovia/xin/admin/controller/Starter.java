/*
 * Runs license validation and the launcher's app loading once, at servlet startup, and lets any
 * GET or POST to /adminstarter trigger an app reload. When the class is initialised, it also loads
 * conf/XinLauncher.ini from the working directory into a static Properties.
 */
package cn.valvovia.xin.admin.controller;

import cn.valvovia.xin.launcher.license.LicenseValid;
import cn.valvovia.xin.launcher.utils.CommonFun;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(loadOnStartup = 1, urlPatterns = "/adminstarter")
public class Starter extends HttpServlet {

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Validation runs before loadApps, so the license state is already set when the apps are
		// loaded.
		LicenseValid.valid();
		cn.valvovia.xin.launcher.Starter.loadApps();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		// GET is routed to doPost, so both methods do the same reload, and neither writes a
		// response body.
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		cn.valvovia.xin.launcher.Starter.reloadApps();
	}

	/**
	 * Returns null if the ini file cannot be read, after printing the stack trace.
	 */
	protected Properties getHttp() {
		Properties config = null;
		try {
			config = CommonFun.loadPropertiesFile(System.getProperty("user.dir") + File.separator + "conf"
					+ File.separator + "XinLauncher.ini");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * Loaded once per class initialisation; if the file cannot be read, the stack trace is printed
	 * and configs stays null.
	 */
	public static Properties configs;
	static {
		try {
			configs = CommonFun.loadPropertiesFile(System.getProperty("user.dir") + File.separator + "conf"
					+ File.separator + "XinLauncher.ini");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
