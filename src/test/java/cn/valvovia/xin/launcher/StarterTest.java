/*
 * Exercises the running launcher over HTTP: creation of the machine-code file, the licence status
 * page without a licence, mounting apps only once a licence is loaded, and reloads through
 * /xinadmin/adminstarter. Tests that load a licence with License.init clear it in finally, so the
 * others still see the unlicensed state that RunDir.start set up.
 */
package cn.valvovia.xin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.valvovia.xin.RunDir;
import cn.valvovia.xin.launcher.license.License;
import cn.valvovia.xin.launcher.utils.CommonFun;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class StarterTest {

    @BeforeClass
    public static void start() throws Exception {
        RunDir.start();
    }

    @Test
    public void startWritesMachineCodeAndReportsMissingLicence() throws Exception {
        // RunDir.start deletes this file before starting, so its presence shows that startup wrote
        // it.
        assertTrue(new File(Starter.RUN_PATH, "conf/XinLauncher.data").isFile());
        String body = RunDir.body(RunDir.request("GET", "/xinadmin/license", null, null));
        // The licence file was also deleted, so the status reports no licence and the file-missing
        // message.
        assertTrue(body, body.contains("\"license\":false") && body.contains("失败： 文件不存在"));
        // A query holding quotes, angle brackets, a backslash and a backtick must still get a 200.
        assertEquals(200, RunDir.request("GET", "/xinadmin/license?q=\"<a\\b>`", null, null).getResponseCode());
    }

    @Test
    public void appsAreMountedOnlyBehindTheLicence() throws Exception {
        File app = new File(Starter.RUN_PATH, "apps/demo");
        app.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(app, "index.html"))) {
            out.write("demo app".getBytes(StandardCharsets.UTF_8));
        }
        // Without a licence the app folder must not be served.
        assertEquals(404, RunDir.request("GET", "/demo/index.html", null, null).getResponseCode());
        try {
            License.init(RunDir.licenseJson("G1"));
            // With the licence in place, loadApps is expected to mount apps/demo at /demo.
            Starter.loadApps();
            HttpURLConnection conn = RunDir.request("GET", "/demo/index.html", null, null);
            assertEquals(200, conn.getResponseCode());
            assertEquals("demo app", RunDir.body(conn));
        } finally {
            License.clearLicense();
        }
    }

    @Test
    public void reloadWithoutLicenceAnswers() throws Exception {
        // A reload request must answer even when no licence is loaded.
        assertEquals(200, RunDir.request("GET", "/xinadmin/adminstarter", null, null).getResponseCode());
        String body = RunDir.body(RunDir.request("GET", "/xinadmin/license", null, null));
        assertTrue(body, body.contains("\"license\":false"));
        assertEquals(200, RunDir.request("GET", "/license", null, null).getResponseCode());
    }

    @Test
    public void reloadRestartsTheRootApp() throws Exception {
        File root = new File(Starter.RUN_PATH, "apps/ROOT");
        root.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(root, "root.html"))) {
            out.write("root app".getBytes(StandardCharsets.UTF_8));
        }
        try {
            // 第一次重载移除 / 上的 xinadmin；xinadmin 重启时重新校验授权文件，故再次载入授权
            License.init(RunDir.licenseJson("G1"));
            RunDir.request("GET", "/xinadmin/adminstarter", null, null).getResponseCode();
            License.init(RunDir.licenseJson("G1"));
            Starter.loadApps();
            assertEquals(200, RunDir.request("GET", "/xinadmin/adminstarter", null, null).getResponseCode());
            HttpURLConnection conn = RunDir.request("GET", "/root.html", null, null);
            assertEquals(200, conn.getResponseCode());
            assertEquals("root app", RunDir.body(conn));
        } finally {
            License.clearLicense();
            // Reloads again without the licence and removes ROOT so later tests do not see the
            // root app.
            RunDir.request("GET", "/xinadmin/adminstarter", null, null).getResponseCode();
            CommonFun.deleteFile(root);
        }
    }
}
