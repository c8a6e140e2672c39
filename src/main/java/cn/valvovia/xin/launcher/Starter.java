/*
 * Boots the launcher as a single instance: main takes an exclusive lock on a RUNNING file in the
 * working directory and stops if another process holds it. It then loads the ini from the conf
 * folder, exits if the configured port already accepts local connections, runs local validation
 * unless is_client is "1", and starts embedded Tomcat with the admin webapp. loadApps deploys
 * every other directory under apps, plus dev-mode contexts from a hosts XML file. It reads the
 * static config and is_dev that main sets, so main must run first.
 */
package cn.valvovia.xin.launcher;

import cn.valvovia.xin.launcher.license.License;
import cn.valvovia.xin.launcher.system.LocalLauncherValid;
import cn.valvovia.xin.launcher.tomcat.EmbededTomcat;
import cn.valvovia.xin.launcher.tomcat.SystemLogger;
import cn.valvovia.xin.launcher.utils.CommonFun;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.swing.JOptionPane;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.springframework.util.StringUtils;

public class Starter {
	private static final Log log = LogFactory.getLog(Starter.class);
	private static final SystemLogger logger = new SystemLogger(Starter.class);
	public static final String RUN_PATH = System.getProperty("user.dir");
	public static final String CONFIG_PATH = "conf";
	public static final String WEBAPPS_PATH = "apps";
	public static final String ADMIN_CONTEXT = "xinadmin";
	public static final String CONFIG_FILE = "XinLauncher.ini";
	public static final String CHIPER_FILE = "XinLauncher.data";
	private static final String HOSTS_FILE = "Dev-Hosts.xml";

	public static Properties config;
	private static boolean is_dev = false;
	/**
	 * Kept in a static field so the lock taken in isRunning stays reachable for the life of the
	 * process.
	 */
	private static FileLock runningLock;

	public static boolean isDev() {
		return is_dev;
	}

	public static void main(String[] args) {
		if (Starter.isRunning()) {
			JOptionPane.showMessageDialog(null, "程序已启动，请勿重复启动！", "提示", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		logger.info("程序启动中...");
		for (String arg : args) {
			// Only this exact program argument enables dev mode; the same text given as a JVM
			// option before the main class never reaches args.
			if ("-Dxin.dev=1".equals(arg)) {
				is_dev = true;
				logger.info("Xin Launcher Has been start by debug mode.");
			}
		}

		try {
			config = CommonFun.loadPropertiesFile(RUN_PATH + File.separator + CONFIG_PATH + File.separator + CONFIG_FILE);
			// Defaults to 8080 when the key is absent; a non-numeric value throws
			// NumberFormatException, which the catch below logs, so Tomcat is never started.
			int port = Integer.parseInt(config.getProperty("port", "8080"));
			if (isPortBonded(port)) {
				JOptionPane.showMessageDialog(null, "端口[" + port + "]已占用，请先检查！", "提示", JOptionPane.ERROR_MESSAGE);
				logger.error("端口[" + port + "]已占用，启动失败");
				System.exit(0);
			}
			String is_client = config.getProperty("is_client");
			// Validation runs unless is_client is exactly "1"; a missing, empty or any other
			// value, such as "0", takes this path.
			if (StringUtils.isEmpty(is_client) || !StringUtils.isEmpty(is_client) && !"1".equals(is_client)) {
				LocalLauncherValid.valid();
			}

			EmbededTomcat.start();
			EmbededTomcat.addWebapp("/" + ADMIN_CONTEXT, RUN_PATH + File.separator + WEBAPPS_PATH + File.separator + ADMIN_CONTEXT);
			logger.info("程序进程启动完成");
		} catch (Exception ex) {
			// Any exception from the steps above is only logged; main then returns without calling
			// System.exit.
			logger.error("程序出现异常导致停止 ==> {}", ex.getMessage());
		}
	}

	public static void loadApps() {
		String is_client = config.getProperty("is_client");
		File folder = new File(RUN_PATH, WEBAPPS_PATH);
		File[] apps = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File dir) {
				// The admin context is excluded because main has already deployed it.
				return dir.isDirectory() && !dir.getName().equals(ADMIN_CONTEXT);
			}
		});
		// On a non-client with no valid license, nothing is deployed, including the dev hosts
		// entries below.
		if (!License.validLicense && (StringUtils.isEmpty(is_client) || !StringUtils.isEmpty(is_client) && !"1".equals(is_client))) {
			return;
		}
		for (File app : apps) {
			try {
				// A folder named ROOT maps to the empty context path: apps/ROOT serves "/", while
				// apps/shop serves "/shop".
				String contextpath = app.getName().equals("ROOT") ? "" : "/" + app.getName();
				EmbededTomcat.addWebapp(contextpath, app.getAbsolutePath());
			} catch (ServletException se) {
				logger.error("程序加载出现异常导致停止 ==> {}", se.getMessage());
			}
		}
		if (is_dev) {
			try {
				File hostsfile = new File(RUN_PATH, CONFIG_PATH + File.separator + HOSTS_FILE);
				if (hostsfile.exists() && hostsfile.isFile()) {
					Document doc = CommonFun.loadXMLFile(hostsfile);
					Element root = doc.getRootElement();
					List<Element> contexts = root.elements("Context");
					for (Element context : contexts) {
						// Each context has its own try, so one failing entry is logged and the
						// rest are still deployed.
						try {
							String path = context.attributeValue("path");
							// "/" becomes "", matching the ROOT handling above.
							path = path.equals("/") ? "" : path;
							String docBase = context.attributeValue("docBase");
							EmbededTomcat.addWebapp(path, docBase);
						} catch (ServletException se) {
							logger.error("开发模式程序加载文件信息出现异常导致停止 ==> {}", se.getMessage());
						}
					}
				}
			} catch (DocumentException e) {
				logger.error("开发模式程序加载出现异常导致停止 ==> {}", e.getMessage());
			}
		}
	}
	
	public static void reloadApps() {
		EmbededTomcat.reloadWebapps();
	}

	/**
	 * Returns true only when tryLock returns null because another process holds the lock; any
	 * exception is logged and reported as not running, so startup continues.
	 */
	private static boolean isRunning() {
		try {
			File flagFile = new File(RUN_PATH + File.separator + "RUNNING");
			if (!flagFile.getParentFile().exists()) {
				flagFile.getParentFile().mkdirs();
			}
			if (!flagFile.exists()) {
				flagFile.createNewFile();
			}
			FileChannel fc = new FileOutputStream(flagFile).getChannel();
			runningLock = fc.tryLock();
			return runningLock == null;
		} catch (Exception ex) {
			logger.error("获取程序运行状态异常 ==> {}", ex.getMessage());
			return false;
		}
	}

	private static boolean isPortBonded(int port) {
		try (Socket test = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
