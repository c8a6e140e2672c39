/*
 * Wraps one embedded Tomcat server behind static methods. start() creates a fresh instance, sets
 * its base directory, connector port, URI encoding and NIO limits from Starter.config, and then
 * runs the server on a background thread. Webapps added through addWebapp are kept in a map keyed
 * by context path, so later removeWebapp and reload calls can find them. Every method except
 * getState and stop dereferences runner, so start must run first. stop tears the server down and
 * clears runner.
 */
package cn.valvovia.xin.launcher.tomcat;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.utils.CommonFun;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

public class EmbededTomcat {
	private static EmbededTomcat runner;
	private static final String TOMCAT_WORK = "work";
	private Tomcat tomcat = new Tomcat();
	private Thread runThread = null;
	private final ConcurrentHashMap<String, Context> webapps = new ConcurrentHashMap<String, Context>();

	private void init() throws Exception {
		// The work folder under the run path is deleted on every init, so nothing left from an
		// earlier run remains when Tomcat starts.
		File workfolder = new File(Starter.RUN_PATH, TOMCAT_WORK);
		if (workfolder.exists()) {
			CommonFun.deleteFile(workfolder);
		}

		tomcat.setBaseDir(Starter.RUN_PATH);
		tomcat.getHost().setAutoDeploy(true);
		// Port defaults to 8080. A non-numeric value makes parseInt throw, which aborts start
		// before the run thread exists.
		tomcat.getConnector().setPort(Integer.parseInt(Starter.config.getProperty("port", "8080")));
		tomcat.getConnector().setURIEncoding("UTF-8");
		tomcat.getConnector().setUseBodyEncodingForURI(true);
		// The cast assumes the default connector uses the NIO handler; any other handler would
		// throw ClassCastException here.
		Http11NioProtocol protocol = (Http11NioProtocol) tomcat.getConnector().getProtocolHandler();
		protocol.setMaxConnections(Integer.parseInt(Starter.config.getProperty("maxconnections", "10000")));
		System.err.println("tomcat max connections = " + protocol.getMaxConnections());
		protocol.setMaxThreads(Integer.parseInt(Starter.config.getProperty("maxthreads", "200")));
		System.err.println("tomcat max threads = " + protocol.getMaxThreads());
		protocol.setConnectionTimeout(Integer.parseInt(Starter.config.getProperty("connectiontimeout", "60000")));
		System.err.println("tomcat max connection timeout = " + protocol.getConnectionTimeout());
		tomcat.setSilent(false);
		StandardServer server = (StandardServer) tomcat.getServer();
		AprLifecycleListener listener = new AprLifecycleListener();
		server.addLifecycleListener(listener);
	}

	private void run() {
		// Starting on a separate thread lets start() return while await() blocks until the server
		// shuts down. An exception thrown here ends only this thread, so the caller of start never
		// sees it.
		runThread = new Thread(() -> {
			try {
				tomcat.start();
				tomcat.getServer().await();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		});
		runThread.start();
	}

	public static Tomcat getTomcat() {
		return runner.tomcat;
	}

	public static void start() throws Exception {
		runner = new EmbededTomcat();
		runner.init();
		runner.run();
	}

	/**
	 * Reports DESTROYED when no instance exists, for example before start or after stop.
	 */
	public static LifecycleState getState() {
		if (runner != null && runner.tomcat != null) {
			return runner.tomcat.getServer().getState();
		} else {
			return LifecycleState.DESTROYED;
		}
	}

	public static Context addWebapp(String contextpath, String appbase) throws ServletException {
		StandardContext context = (StandardContext) runner.tomcat.addWebapp(contextpath, appbase);
		// The admin check compares against "/" plus the admin name, so contextpath needs its
		// leading slash to match. The admin context gets no filter and no reload flag.
		if (!contextpath.equals("/" + Starter.ADMIN_CONTEXT)) {
			Filter filter = new RootFilter();
			FilterDef filterDef = new FilterDef();
			filterDef.setFilter(filter);
			filterDef.setFilterName("xinfilter");
			filterDef.setFilterClass(RootFilter.class.getName());
			context.addFilterDef(filterDef);
			FilterMap filterMap = new FilterMap();
			filterMap.addURLPattern("/*");
			filterMap.setFilterName("xinfilter");
			context.addFilterMap(filterMap);
			// Starts the context's filter configurations, including the RootFilter definition just
			// added.
			context.filterStart();

			context.setReloadable(true);
		}
		// A second addWebapp with the same path replaces the map entry for that path.
		runner.webapps.put(contextpath, context);
		return context;
	}

	public static void removeWebapp(String contextpath) {
		// The context is taken out of the map and detached from the host in one step.
		runner.tomcat.getHost().removeChild((Container) runner.webapps.remove(contextpath));
	}

	public static void reloadWebapps() {
		for (Context value : runner.webapps.values()) {
			// Each non-admin context is reloaded by name through reloadWebapp, which looks it up
			// in the map again.
			if (!value.getName().equals("/" + Starter.ADMIN_CONTEXT)) {
				reloadWebapp(value.getName());
			}
		}
	}

	public static void reloadWebapp(String contextpath) {
		runner.webapps.get(contextpath).reload();
	}

	/**
	 * The server is stopped first so await() returns and the run thread can end. The thread is
	 * then joined before the server is destroyed. Each step checks for null, so calling stop
	 * without a start only leaves runner null.
	 */
	public static void stop() throws Exception {
		try {
			if (runner != null && runner.tomcat != null) {
				runner.tomcat.stop();
			}
			if (runner != null && runner.runThread != null) {
				runner.runThread.join();
				runner.runThread = null;
			}
			if (runner != null && runner.tomcat != null) {
				runner.tomcat.destroy();
				runner.tomcat = null;
			}
			runner = null;
		} catch (LifecycleException ex) {
			throw ex;
		}
	}
}
