/*
 * Runs one embedded Tomcat server behind static methods that all act on a single shared runner
 * created by start. start builds the runner, init clears the old work folder and sets up the
 * connector from Starter.config, and run starts the server on its own thread, which then blocks in
 * await. The add, remove and reload methods keep the webapps map in step with the contexts
 * deployed on the host, so they need start to have run and stop not yet to have run. stop tears
 * down in order: stop the server, join the run thread, destroy, then drop the runner.
 */
package cn.valvovia.xin.launcher.tomcat;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.license.License;
import cn.valvovia.xin.launcher.system.LauncherCommonFunc;
import cn.valvovia.xin.launcher.utils.CommonFun;

import java.io.File;
import java.io.FileFilter;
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
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

public class EmbededTomcat {
	/**
	 * 日志对象
	 */
	private static final Log log = LogFactory.getLog(EmbededTomcat.class);
	/**
	 * 运行对象
	 */
	private static EmbededTomcat runner;
	/**
	 * 工作文件夹
	 */
	private static final String TOMCAT_WORK = "work";
	/**
	 * Tomcat对象
	 */
	private Tomcat tomcat = new Tomcat();
	/**
	 * 启动线程
	 */
	private Thread runThread = null;
	/**
	 * web应用列表
	 */
	private final ConcurrentHashMap<String,Context> webapps = new ConcurrentHashMap<>();
	/**
	 * 初始化
	 * @throws Exception 
	 */
	private void init() throws Exception {
		// The work folder under the run path is deleted before setBaseDir, so data left there by a
		// previous run is not reused.
		File workfolder = new File(Starter.RUN_PATH, TOMCAT_WORK);
		if (workfolder.exists()) {
			CommonFun.deleteFile(workfolder);
		}
		tomcat.setBaseDir(Starter.RUN_PATH);
		tomcat.getHost().setAutoDeploy(true);
		// The port comes from the config key "port", default 8080; a value that is not a number
		// throws NumberFormatException out of init and so out of start.
		tomcat.getConnector().setPort(Integer.parseInt(Starter.config.getProperty("port", "8080")));
		tomcat.getConnector().setURIEncoding("UTF-8");
		// These characters are allowed unencoded in query strings instead of the request being
		// rejected.
		tomcat.getConnector().setProperty("relaxedQueryChars", "[]|{}^\\`\"<>");
		tomcat.getConnector().setUseBodyEncodingForURI(true);
		log.info("EmbededTomcat listen port = " + tomcat.getConnector().getPort());
		// The cast requires the default connector to use the NIO HTTP/1.1 handler; any other
		// handler throws ClassCastException here.
		Http11NioProtocol protocol = (Http11NioProtocol) tomcat.getConnector().getProtocolHandler();
		protocol.setMaxConnections(Integer.parseInt(Starter.config.getProperty("maxconnections", "10000")));
		log.info("EmbededTomcat max connections = " + protocol.getMaxConnections());
		protocol.setMaxThreads(Integer.parseInt(Starter.config.getProperty("maxthreads", "200")));
		log.info("EmbededTomcat max threads = " + protocol.getMaxThreads());
		protocol.setConnectionTimeout(Integer.parseInt(Starter.config.getProperty("connectiontimeout", "60000")));
		log.info("EmbededTomcat max connection timeout = " + protocol.getConnectionTimeout());
		tomcat.setSilent(false);
		StandardServer server = (StandardServer) tomcat.getServer();
		// AprLifecycleListener lets Tomcat use the native APR library when it is present on the
		// machine.
		AprLifecycleListener listener = new AprLifecycleListener();
		server.addLifecycleListener(listener);
	}
	/**
	 * 启动
	 */
	private void run() {
		// start and await run on a separate thread because await blocks until the server shuts
		// down; start therefore returns at once, and an exception here ends only this thread, not
		// the caller.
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
	/**
	 * 获取Tomcat对象
	 * @return Tomcat对象
	 */
	public static Tomcat getTomcat() {
		// Needs start to have run; before that, runner is null and this throws
		// NullPointerException.
		return runner.tomcat;
	}
	/**
	 * 运行Tomcat
	 * @throws Exception 
	 */
	public static void start() throws Exception {
		runner = new EmbededTomcat();
		runner.init();
		runner.run();
	}
	/**
	 * 获取当前Tomcat状态
	 * @return Tomcat状态
	 */
	public static LifecycleState getState(){
		// Before start or after stop the runner is null, so DESTROYED is reported instead of
		// failing.
		if(runner!=null&&runner.tomcat!=null) {
			return runner.tomcat.getServer().getState();
		}
		return LifecycleState.DESTROYED;
	}
	/**
	 * 添加一个web应用
	 * @param contextpath web应用路径
	 * @param appbase WEB-INF目录位置
	 * @return 上下文对象
	 * @throws ServletException
	 */
	public static Context addWebapp(String contextpath, String appbase) throws ServletException {
		log.info("add Web Application[/"+contextpath+"]: " + appbase);
		StandardContext context = (StandardContext) runner.tomcat.addWebapp(contextpath, appbase);
		
		// Every context except /xinadmin gets RootFilter mapped to all paths, and filterStart
		// builds the filter configurations for the defs just added.
		if(!contextpath.equals("/xinadmin")) {
			Filter filter=new RootFilter();
			FilterDef filterDef = new FilterDef();
	        filterDef.setFilter(filter);
	        filterDef.setFilterName("xinfilter");
	        filterDef.setFilterClass(RootFilter.class.getName());
	        
	        context.addFilterDef(filterDef);
	        FilterMap filterMap=new FilterMap();
	        filterMap.addURLPattern("/*");
	        filterMap.setFilterName("xinfilter");
	        context.addFilterMap(filterMap);
	        context.filterStart();
	        context.setReloadable(true);
		}else {
			// When /xinadmin is added and no license file exists, the same app base is also
			// deployed at the root context "" with the same filter. It is stored under the key
			// "/full" so that reloadWebapps can find and remove it.
			if(!LauncherCommonFunc.licenseFile.exists()) {
		        StandardContext fullContent = (StandardContext) runner.tomcat.addWebapp("", appbase);
				Filter filter=new RootFilter();
				FilterDef filterDef = new FilterDef();
		        filterDef.setFilter(filter);
		        filterDef.setFilterName("xinfilter");
		        filterDef.setFilterClass(RootFilter.class.getName());
		        
		        fullContent.addFilterDef(filterDef);
		        FilterMap filterMap=new FilterMap();
		        filterMap.addURLPattern("/*");
		        filterMap.setFilterName("xinfilter");
		        fullContent.addFilterMap(filterMap);
		        fullContent.filterStart();
		        fullContent.setReloadable(true);
		        runner.webapps.put("/full", fullContent);
		    }
		}
		// The requested context is stored under its own path in either branch, replacing any
		// earlier entry with that key.
		runner.webapps.put(contextpath, context);
		return context;
	}
	/**
	 * 移除一个Web应用
	 * @param contextpath 上下文路径
	 */
	public static void removeWebapp(String contextpath) {
		log.info("remove Web Application[/"+contextpath+"]");
        // contextpath must be a key in webapps. The context is detached from the host first, then
        // taken out of the map and destroyed.
        runner.tomcat.getHost().removeChild((Container) runner.webapps.get(contextpath));
        try {
			runner.webapps.remove(contextpath).destroy();
		} catch (LifecycleException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * 重新加载所有Web应用
	 */
	public static void reloadWebapps() {
		// "/full" is always removed, and so is every app when License.validLicense is false; the
		// rest are kept in tempList. Removing entries while iterating keySet is allowed because
		// ConcurrentHashMap iterators tolerate concurrent changes.
		final ConcurrentHashMap<String,Context> tempList = new ConcurrentHashMap<>();
		runner.webapps.keySet().forEach(key->{
			if(key.equals("/full") || !License.validLicense) {
				removeWebapp(key);
			}else {
				tempList.put(key, runner.webapps.get(key));
			}
		});
		runner.webapps.clear();
		runner.webapps.putAll(tempList);
		// With nothing left, /xinadmin is deployed again, which also brings back "/full" when the
		// license file is still absent.
		if(runner.webapps.size()<1) {
			try {
				addWebapp("/xinadmin", Starter.RUN_PATH + File.separator + "apps" + File.separator + "xinadmin");
			} catch (ServletException e) {
				e.printStackTrace();
			}
		}
		// With fewer than two entries, every directory under apps except xinadmin is deployed.
		// ROOT maps to the root context "", and a folder named shop maps to "/shop".
		if(runner.webapps.size()<2) {
			File folder = new File(Starter.RUN_PATH, "apps");
			File[] apps = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File dir) {
					return dir.isDirectory() && !dir.getName().equals("xinadmin");
				}
			});
			if (apps != null) {
				for (File app : apps) {
					try {
						String contextpath = app.getName().equals("ROOT") ? "" : "/" + app.getName();
						EmbededTomcat.addWebapp(contextpath, app.getAbsolutePath());
					} catch (ServletException se) {
						se.printStackTrace();
					}
				}
			}
		}
		// A context with an empty name is restarted directly. The others go through reloadWebapp,
		// which looks them up by name, so each non-empty name must equal its map key. The "/full"
		// context is named "" but keyed "/full", so only the direct restart reaches it.
		for(Context value:runner.webapps.values()) {
			if(value.getName().isEmpty()){
				try {
					value.stop();
					value.start();
				} catch (LifecycleException e) {
					throw new RuntimeException(e);
				}
			}else {
				reloadWebapp(value.getName());
			}
		}
	}
	/**
	 * 重新加载某个Web应用
	 * @param contextpath 上下文路径
	 */
	public static void reloadWebapp(String contextpath) {
		log.info("reload Web Application[/"+contextpath+"]");
		runner.webapps.get(contextpath).reload();
	}
	/**
	 * 停止
	 * @throws Exception
	 */
	public static void stop() throws Exception {
		// Stopping comes before join because the run thread stays in await until the server stops.
		// destroy follows the join. The null checks let stop run before start or twice without
		// failing.
		try {
			if(runner!=null&&runner.tomcat!=null) {
				runner.tomcat.stop();
			}
			if(runner!=null&&runner.runThread!=null) {
				runner.runThread.join();
				runner.runThread=null;
			}
			if(runner!=null&&runner.tomcat!=null) {
				runner.tomcat.destroy();
				runner.tomcat=null;
			}
			runner=null;
			log.info("EmbededTomcat has been stopped");
		} catch (LifecycleException ex) {
			throw ex;
		}
	}
}
