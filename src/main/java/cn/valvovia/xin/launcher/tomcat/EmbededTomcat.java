/*
 * Runs one embedded Tomcat server through a static singleton, so callers use only the static
 * methods. start() builds the instance, applies the connector and protocol settings from
 * Starter.config in init(), and launches Tomcat on a background thread that blocks in await(). The
 * webapp methods all go through runner and its webapps map, which records each context added by
 * path, so start() must come first. stop() undoes start in order: it stops the server, joins the
 * run thread, destroys Tomcat and clears runner.
 */
package cn.valvovia.xin.launcher.tomcat;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.license.License;
import cn.valvovia.xin.launcher.system.LauncherCommonFunc;
import cn.valvovia.xin.launcher.utils.CommonFun;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.springframework.util.StringUtils;

/**
 * <p>
 * <b>EmbededTomcat</b> 内置Tomcat，主要调用框架的方法来做启动和网站项目的管理
 * </p>
 *
 */
public class EmbededTomcat {

    private static final Log log = LogFactory.getLog(EmbededTomcat.class);
    /**
     * tomcat运行器
     */
    private static EmbededTomcat runner;
    /**
     * tomcat内置的工作目录
     */
    private static final String TOMCAT_WORK = "work";


    /**
     * Built when the runner is constructed; stop() sets it to null after destroying it, which
     * getState() checks for.
     */
    private Tomcat tomcat = new Tomcat();

    /**
     * Thread that runs start() and then blocks in await(); stop() joins it once the server has
     * been stopped.
     */
    private Thread runThread = null;

    /**
     * 保存需要运行的网站应用列表
     */
    private final ConcurrentHashMap<String, Context> webapps = new ConcurrentHashMap<>();

    /**
     * Deletes the work folder under RUN_PATH before setting the base dir, so files left by an
     * earlier run are not picked up. Each numeric setting goes through Integer.parseInt, so a
     * non-numeric config value throws NumberFormatException out of init() and start(). A missing
     * key falls back to its default, for example port becomes 8080.
     */
    private void init() throws Exception {
        File workfolder = new File(Starter.RUN_PATH, TOMCAT_WORK);
        if (workfolder.exists()) {
            CommonFun.deleteFile(workfolder);
        }
        // 设置Web应用程序的根目录
        tomcat.setBaseDir(Starter.RUN_PATH);
        // 设置自动部署
        tomcat.getHost().setAutoDeploy(true);
        // 设置端口
        tomcat.getConnector().setPort(Integer.parseInt(Starter.config.getProperty("port", "8080")));
        // 设置默认字符集
        tomcat.getConnector().setURIEncoding("UTF-8");
        // 允许查询参数中出现这些特殊字符
        tomcat.getConnector().setProperty("relaxedQueryChars","[]|{}^\\`\"<>");
        // Query strings are then decoded with the request body encoding rather than the fixed URI
        // encoding set above.
        tomcat.getConnector().setUseBodyEncodingForURI(true);

        // 输出端口号
        log.info("EmbededTomcat listen port = " + tomcat.getConnector().getPort());

        // The cast assumes the default connector uses the NIO HTTP/1.1 protocol; any other handler
        // would throw ClassCastException here.
        Http11NioProtocol protocol = (Http11NioProtocol) tomcat.getConnector().getProtocolHandler();
        //设置tomcat最大连接数。
        protocol.setMaxConnections(Integer.parseInt(Starter.config.getProperty("maxconnections", "10000")));
        log.info("EmbededTomcat max connections = " + protocol.getMaxConnections());
        //设置tomcat最大线程数。
        protocol.setMaxThreads(Integer.parseInt(Starter.config.getProperty("maxthreads", "200")));
        log.info("EmbededTomcat max threads = " + protocol.getMaxThreads());
        //tomcat连接超时时长。
        protocol.setConnectionTimeout(Integer.parseInt(Starter.config.getProperty("connectiontimeout", "60000")));
        log.info("EmbededTomcat max connection timeout = " + protocol.getConnectionTimeout());
        // 设置tomcat启动时是否打印详细信息
        tomcat.setSilent(false);

        // 添加AprLifecycleListener
        tomcat.getServer().addLifecycleListener(new AprLifecycleListener());
    }

    /**
     * Server.await() blocks until shutdown, so it runs on its own thread and start() can return.
     * An exception here is rethrown only inside that thread and does not reach the caller of
     * start().
     */
    private void run() {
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
     * Dereferences runner directly, so it throws NullPointerException before start() or after
     * stop().
     */
    public static Tomcat getTomcat() {
        return runner.tomcat;
    }

    /**
     * Replaces any existing runner without stopping it, so an earlier server would keep running
     * unreferenced.
     */
    public static void start() throws Exception {
        runner = new EmbededTomcat();
        runner.init();
        runner.run();
    }

    /**
     * Reports DESTROYED when there is no runner or Tomcat, so callers can poll the state without
     * null checks.
     */
    public static LifecycleState getState() {
        if (runner != null && runner.tomcat != null)
            return runner.tomcat.getServer().getState();
        else
            return LifecycleState.DESTROYED;
    }

    /**
     * 加载网站应用并启动
     * @param contextpath         虚拟路径
     * @param appbase   网站的目录
     * @return 新加载的应用，已存在相同地址时返回null
     * @throws ServletException
     */
    public static Context addWebapp(String contextpath, String appbase) throws ServletException {
        //如果已存在相同地址则不再添加，直接返回null
        if(runner.webapps.get(contextpath) != null) {
            // Duplicate path: nothing is added and the context already registered under it is
            // kept.
            log.info("system already exist same Web Application , cancel add this Web Application[/" + contextpath + "]: " + appbase);
            return null;
        }
        log.info("add Web Application[/" + contextpath + "]: " + appbase);
        StandardContext context = (StandardContext) runner.tomcat.addWebapp(contextpath, appbase);
        // Matches only the admin path with its leading slash. For example, an ADMIN_CONTEXT of
        // "admin" matches "/admin".
        if (!contextpath.equals("/" + Starter.ADMIN_CONTEXT)) {
            // 添加Filter（实现URL映射到项目的内容）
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
            // The filter definition and mapping are added after addWebapp has created the context,
            // and filterStart() builds the filter configs from them.
            context.filterStart();
            context.setReloadable(true);
        } else {
            if (!LauncherCommonFunc.licenseFile.exists()) {
                String is_client = Starter.config.getProperty("is_client");
                // Reduces to is_client not equal to "1". A missing, empty or "0" value adds the
                // full context, while "1" skips it.
                if (StringUtils.isEmpty(is_client) || (!StringUtils.isEmpty(is_client) && !"1".equals(is_client))) {
                    // Serves the admin appbase again at the root path "", separately from the
                    // admin context itself.
                    StandardContext fullContent = (StandardContext) runner.tomcat.addWebapp("", appbase);
                    Filter filter = new RootFilter();
                    FilterDef filterDef = new FilterDef();
                    filterDef.setFilter(filter);
                    filterDef.setFilterName("xinfilter");
                    filterDef.setFilterClass(RootFilter.class.getName());
                    fullContent.addFilterDef(filterDef);
                    FilterMap filterMap = new FilterMap();
                    filterMap.addURLPattern("/*");
                    filterMap.setFilterName("xinfilter");
                    fullContent.addFilterMap(filterMap);
                    fullContent.filterStart();
                    fullContent.setReloadable(true);

                    //填充完整地址的地址也要加入运行列表 不然后面过期清除的时候会清不到这个地址
                    runner.webapps.put("/full", fullContent);
                }
            }
        }

        // The admin context is registered here too, so the map can hold both "/admin"-style and
        // "/full" entries.
        runner.webapps.put(contextpath, context);
        return context;
    }

    /**
     * 移除网站应用并关闭
     * @param contextpath   虚拟路径
     */
    public static void removeWebapp(String contextpath) {
        // The path must be a registered key. Otherwise remove() returns null and the destroy()
        // call throws NullPointerException. The context is detached from the host before it is
        // destroyed.
        log.info("remove Web Application[/" + contextpath + "]");
        runner.tomcat.getHost().removeChild(runner.webapps.get(contextpath));
        try {
            runner.webapps.remove(contextpath).destroy();
        } catch (LifecycleException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 重新加载网站应用，用于配合文件更新带来的重启
     */
    public static void reloadWebapps() {
        // 移除"/full"应用，许可无效时移除全部应用
        ConcurrentHashMap<String, Context> tempList = new ConcurrentHashMap<>();
        // Iterates the live key set while removeWebapp deletes entries. ConcurrentHashMap's weakly
        // consistent iterator allows this without ConcurrentModificationException. When
        // License.validLicense is false, every entry is removed.
        runner.webapps.keySet().forEach(key -> {
            if (key.equals("/full") || !License.validLicense) {
                removeWebapp(key);
            } else {
                if (!tempList.containsKey(key)) {
                    tempList.put(key, runner.webapps.get(key));
                }
            }
        });

        // Rebuilds the map from only the kept entries, so the removals above are reflected even if
        // the iteration missed one.
        runner.webapps.clear();
        runner.webapps.putAll(tempList);

        // Nothing left, for example after an invalid license: the admin context is added again,
        // and that may add "/full" again too.
        if (runner.webapps.size() < 1) {
            try {
                addWebapp("/" + Starter.ADMIN_CONTEXT, Starter.RUN_PATH + File.separator + Starter.WEBAPPS_PATH + File.separator + Starter.ADMIN_CONTEXT);
            } catch (ServletException e) {
                e.printStackTrace();
            }
        }
        // With fewer than two contexts, for example only admin kept, the webapps folder is
        // rescanned. Paths already registered return null from addWebapp, so they are not added
        // twice.
        if (runner.webapps.size() < 2) {
            File folder = new File(Starter.RUN_PATH, Starter.WEBAPPS_PATH);
            File[] apps = folder.listFiles(dir-> dir.isDirectory() && !dir.getName().equals(Starter.ADMIN_CONTEXT));
            for (File app : apps) {
                try {
                    // The "ROOT" directory maps to the root path "", and any other directory maps
                    // to "/" plus its name.
                    String contextpath = app.getName().equals("ROOT") ? "" : "/" + app.getName();
                    addWebapp(contextpath, app.getAbsolutePath());
                } catch (ServletException se) {
                    se.printStackTrace();
                }
            }
        }
        // A context with an empty name is stopped and started directly. reloadWebapp would look
        // its name up as a map key, which need not match the key it was stored under, such as
        // "/full".
        for (Context value : runner.webapps.values()) {
            if (value.getName().isEmpty()) {
                try {
                    value.stop();
                    value.start();
                } catch (LifecycleException e) {
                    throw new RuntimeException(e);
                }
            }
            else
                reloadWebapp(value.getName());
        }
    }

    /**
     * 重新加载网站应用
     *
     * @param contextpath 虚拟路径
     */
    public static void reloadWebapp(String contextpath){
        // The path must be a registered key, or get() returns null and this throws
        // NullPointerException.
        log.info("reload Web Application[/" + contextpath + "]");
        runner.webapps.get(contextpath).reload();
    }

    /**
     * The order matters. Stopping first lets await() return so the run thread ends, join() then
     * waits for it, and only after that is Tomcat destroyed. With no runner, it only logs.
     */
    public static void stop() throws Exception {
        try {
            if (runner != null) {
                if (runner.tomcat != null)
                    runner.tomcat.stop();
            }
            if (runner != null) {
                if (runner.runThread != null) {
                    runner.runThread.join();
                    runner.runThread = null;
                }
            }
            if (runner != null) {
                if (runner.tomcat != null) {
                    runner.tomcat.destroy();
                    runner.tomcat = null;
                }
            }
            runner = null;
            log.info("EmbededTomcat has been stopped");
        } catch (LifecycleException ex) {
            throw ex;
        }
    }

}
