/*
 * Checks login and password change against the launcher's ini file, and checks that the auth
 * service returns the stored machine code, with the launcher started once through RunDir.
 */
package cn.valvovia.xin.admin.serviceIpml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import cn.valvovia.xin.RunDir;
import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.system.LauncherValid;
import cn.valvovia.xin.launcher.utils.CommonFun;
import cn.valvovia.xin.launcher.utils.MD5;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdminServiceTest {

    @BeforeClass
    public static void start() throws Exception {
        RunDir.start();
    }

    @Test
    public void loginChecksUserAndMd5Password() {
        LoginServiceImpl service = new LoginServiceImpl();
        // admin/admin is the login this test expects from the run directory's ini file.
        assertEquals("success", service.login("admin", "admin").get("state"));
        assertEquals("fail", service.login("admin", "wrong").get("state"));
    }

    @Test
    public void editPassWritesASaltedHashAndRefusesWrongOrUnchanged() throws Exception {
        LoginServiceImpl service = new LoginServiceImpl();
        assertEquals("原密码输入错误,密码修改失败!", service.editPass("wrong", "next").get("mes"));
        assertEquals("新密码与原密码一致,修改失败!", service.editPass("admin", "admin").get("mes"));
        try {
            assertEquals("success", service.editPass("admin", "next").get("state"));
            Properties ini = CommonFun.loadPropertiesFile(Starter.RUN_PATH + "/conf/XinLauncher.ini");
            // The stored value must differ from the plain MD5 of the new password, which shows the
            // salted form was written.
            assertNotEquals(MD5.md5("next"), ini.getProperty("login.pass"));
            assertEquals("1", ini.getProperty("login.edit"));
            // 如同重启后从配置文件读取
            LoginServiceImpl.config = ini;
            assertEquals("success", service.login("admin", "next").get("state"));
            assertEquals("新密码与原密码一致,修改失败!", service.editPass("next", "next").get("mes"));
        } finally {
            // Restores admin as the password so loginChecksUserAndMd5Password passes whatever
            // order the tests run in.
            service.editPass("next", "admin");
        }
    }

    @Test
    public void codeIsTheMachineCodeFile() throws Exception {
        // The service's code must equal the cipher loaded from the machine-code file.
        assertEquals(LauncherValid.loadCipher(), new AuthServiceImpl().getCode());
    }
}
