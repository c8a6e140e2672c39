/*
 * Checks admin credentials and changes the admin password against login.* keys held in a static
 * Properties loaded from conf/XinLauncher.ini at class initialisation. Passwords are hashed and
 * compared through Tools. A change is written back to the same file, and the in-memory copy is
 * restored if that write fails.
 */
package cn.valvovia.xin.admin.serviceIpml;

import cn.valvovia.xin.admin.serivce.LoginService;
import cn.valvovia.xin.admin.util.Tools;
import cn.valvovia.xin.launcher.tomcat.SystemLogger;
import cn.valvovia.xin.launcher.utils.CommonFun;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LoginServiceImpl implements LoginService {
    private static final SystemLogger logger = new SystemLogger(LoginServiceImpl.class);
    /**
     * Shared by all instances and replaced by the loaded file. If loading fails it stays empty, so
     * the login lookups return null and login takes the fail branch.
     */
    public static Properties config = new Properties();

    static {
        try {
            config = CommonFun.loadPropertiesFile(System.getProperty("user.dir") + File.separator + "conf"
                    + File.separator + "XinLauncher.ini");
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
    }

    @Override
    public Map<String, Object> login(String user, String pass) {
        Map<String, Object> map = new HashMap<>();
        String name = config.getProperty("login.user");
        String checkPassword = config.getProperty("login.pass");
        // The stored value is what Tools.hashPass produces, so the plain input is checked through
        // Tools.checkPass instead of being compared directly.
        if (user.equals(name) && Tools.checkPass(pass, checkPassword)) {
            // login.edit must hold an integer or parseInt throws; editPass sets it to 1 once the
            // password has been changed.
            int edit = Integer.parseInt(config.getProperty("login.edit"));
            map.put("state", "success");
            map.put("mes", "");
            map.put("edit", edit);
            // The token is simply the current time in milliseconds.
            map.put("token", System.currentTimeMillis());
        } else {
            map.put("state", "fail");
            map.put("mes", "用户名或密码错误");
        }
        return map;
    }

    @Override
    public Map<String, Object> editPass(String pass, String editPass) {
        Map<String, Object> map = new HashMap<>();
        // The new password is hashed up front, before the old password has been checked.
        String newPass = Tools.hashPass(editPass);
        String oldPass = config.getProperty("login.pass");
        if(Tools.checkPass(pass, oldPass)){
            // Compares the new plain password with the stored hash, so reusing the current
            // password is rejected.
            if(Tools.checkPass(editPass, oldPass)){
                map.put("state", "fail");
                map.put("mes", "新密码与原密码一致,修改失败!");
            }else {
                // The clone is taken before the setProperty calls, so a failed write can swap
                // config back to the earlier values.
                Properties saved = (Properties) config.clone();
                config.setProperty("login.pass", newPass);
                config.setProperty("login.edit", "1");
                // Keys and values alternate in this array, in the order Tools.updateProperties
                // expects.
                String[] value = { "login.pass", newPass, "login.edit", "1" };
                String file = System.getProperty("user.dir") + File.separator + "conf"
                        + File.separator + "XinLauncher.ini";
                boolean isSuccess = Tools.updateProperties(config, file, value);
                if(isSuccess){
                    map.put("state", "success");
                    map.put("mes", "");
                }else {
                    config = saved;
                    map.put("state", "fail");
                    map.put("mes", "系统异常,密码修改失败!");
                }
            }
        }else {
            map.put("state", "fail");
            map.put("mes", "原密码输入错误,密码修改失败!");
        }
        return map;
    }
}
