/*
 * Starts the launcher: main sets dev mode from the arguments, loads the ini file under conf,
 * checks or regenerates the machine-bound cipher file, starts embedded Tomcat and mounts the admin
 * app. loadApps mounts the other folders under apps and, in dev mode only, contexts listed in
 * Dev-Hosts.xml.
 */
package cn.valvovia.xin.launcher;

import cn.valvovia.xin.launcher.license.License;
import cn.valvovia.xin.launcher.system.LauncherValid;
import cn.valvovia.xin.launcher.tomcat.EmbededTomcat;
import cn.valvovia.xin.launcher.utils.CommonFun;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class Starter {
	private static final Log log = LogFactory.getLog(Starter.class);
	public static final String RUN_PATH = System.getProperty("user.dir");
	public static final String CONFIG_PATH = "conf";
	public static final String WEBAPPS_PATH = "apps";
	public static final String ADMIN_CONTEXT = "xinadmin";
	private static final String CONFIG_FILE = "XinLauncher.ini";
	public static final String CHIPER_FILE = "XinLauncher.data";
	private static final String HOSTS_FILE = "Dev-Hosts.xml";
	/**
	 * Filled in main; null until then.
	 */
	public static Properties config;

	private static boolean is_dev = false;

	public static void main(String[] args) {
		// Only the exact argument -Dxin.dev=1 turns dev on; other arguments pass the current flag,
		// so it never turns off again. With no arguments initDEV is not called.
		for (String arg : args) {
			if ("-Dxin.dev=1".equals(arg)) {
				License.initDEV(true);
				is_dev = true;
			} else {
				License.initDEV(is_dev);
			}
		}
		// Validation runs before Tomcat starts, and the admin app is added only after start; an
		// exception is printed and skips the remaining steps.
		try {
			config = CommonFun.loadPropertiesFile(RUN_PATH + File.separator + CONFIG_PATH + File.separator + CONFIG_FILE);
			LauncherValid.valid();
			EmbededTomcat.start();
			log.info("add Web Application[/" + ADMIN_CONTEXT + "]: " + RUN_PATH + File.separator + WEBAPPS_PATH + File.separator + ADMIN_CONTEXT);
			EmbededTomcat.addWebapp("/" + ADMIN_CONTEXT, RUN_PATH + File.separator + WEBAPPS_PATH + File.separator + ADMIN_CONTEXT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void loadApps() {
		File folder = new File(RUN_PATH, WEBAPPS_PATH);
		// Subdirectories only, without the admin folder that main mounts; listFiles gives null if
		// apps is missing.
		File[] apps = folder.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory() && !file.getName().equals(ADMIN_CONTEXT);
			}
		});
		if (apps != null) {
			for (File app : apps) {
				try {
					// ROOT maps to the empty context, e.g. apps/ROOT serves at / and apps/shop at
					// /shop.
					String contextpath = app.getName().equals("ROOT") ? "" : "/" + app.getName();
					log.info("add Web Application[" + contextpath + "]: " + app.getAbsolutePath());
					EmbededTomcat.addWebapp(contextpath, app.getAbsolutePath());
				} catch (ServletException se) {
					se.printStackTrace();
				}
			}
		}
		if (is_dev) {
			try {
				final File hostsfile = new File(RUN_PATH, CONFIG_PATH + File.separator + HOSTS_FILE);
				if (hostsfile.exists() && hostsfile.isFile()) {
					Document doc = CommonFun.loadXMLFile(hostsfile);
					Element root = doc.getRootElement();
					List<Element> contexts = root.elements("Context");
					// A path of / becomes the empty context; each failing context is printed and
					// the loop continues.
					for (Element context : contexts) {
						try {
							String path = context.attributeValue("path");
							path = path.equals("/") ? "" : path;
							String docBase = context.attributeValue("docBase");
							String debug = context.attributeValue("debug");
							String reloadable = context.attributeValue("reloadable");
							log.info("add Web Application[" + path + "]: " + docBase);
							EmbededTomcat.addWebapp(path, docBase);
						} catch (ServletException se) {
							se.printStackTrace();
						}
					}
				}
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
	}

	public static void reloadApps() {
		EmbededTomcat.reloadWebapps();
	}
}
