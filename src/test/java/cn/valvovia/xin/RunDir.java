/*
 * Starts one launcher per test JVM on a free port from the run directory and gives tests HTTP
 * helpers against it. start rewrites the ini port, deletes conf/XinLauncher.data and conf/license
 * so the launcher begins without them, calls Starter.main, then polls the licence status page
 * until it returns 200. request and body reach that same port, so start must run first.
 */
package cn.valvovia.xin;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.utils.CommonFun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 测试辅助：在运行目录（surefire 的工作目录）中以空闲端口启动一次启动器，并发送 HTTP 请求
 */
public class RunDir {
    /**
     * Zero means not started yet. Once set, later start calls return at once, so every test class
     * shares one launcher.
     */
    private static int port;

    public static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        // Port 0 lets the OS pick a free port. The socket is closed so the launcher can bind that
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File ini = new File(Starter.RUN_PATH, "conf/XinLauncher.ini");
        Properties config = CommonFun.loadPropertiesFile(ini.getPath());
        config.setProperty("port", String.valueOf(port));
        try (OutputStream out = new FileOutputStream(ini)) {
            config.store(out, null);
        }
        new File(Starter.RUN_PATH, "conf/XinLauncher.data").delete();
        new File(Starter.RUN_PATH, "conf/license").delete();
        Starter.main(new String[0]);
        // Up to 120 tries 500 ms apart, about one minute, before giving up.
        for (int i = 0; i < 120; i++) {
            try {
                if (request("GET", "/xinadmin/license", null, null).getResponseCode() == 200) {
                    return;
                }
            } catch (IOException notYet) {
                // Tomcat 仍在启动
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("启动器未能在端口 " + port + " 上应答");
    }

    public static HttpURLConnection request(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        conn.setRequestMethod(method);
        // Output is enabled only when there is a body. The request is sent when the caller reads
        // the response code or body.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.getOutputStream().write(body);
        }
        return conn;
    }

    public static String body(HttpURLConnection conn) throws IOException {
        // Responses of 400 and above carry their body on the error stream, which may be null; in
        // that case an empty string is returned.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** 测试自写的授权内容 JSON，供 License.init 使用（不是授权文件） */
    public static String licenseJson(String groupCode) {
        return "{\"application_group\":\"测试分组\",\"application_group_code\":\"" + groupCode + "\","
                + "\"company\":{\"name\":\"测试公司\"},\"secret\":\"s\",\"auth_code\":\"a\",\"path_key\":\"k\","
                + "\"applications\":[{\"application_code\":\"demo\",\"name\":\"演示\",\"version\":\"1.0\","
                + "\"expiryTime\":4102444800000,\"grade\":\"1\",\"gradeName\":\"标准\",\"popedoms\":[\"p1\"],"
                + "\"params\":[{\"code\":\"max\",\"name\":\"上限\",\"value\":10,\"valueType\":\"int\"}]}]}";
    }
}
