package cn.valvovia.xin.admin.util;

import cn.valvovia.xin.launcher.tomcat.SystemLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class Tools {
    private static final SystemLogger logger = new SystemLogger(Tools.class);

    /**
     * 更新配置文件
     * @param config 配置
     * @param file 配置文件路径
     * @param keyValues 依次为键、值、键、值...
     * @return 写入成功返回true
     */
    public static boolean updateProperties(Properties config, String file, String[] keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            config.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            config.store(out, null);
            return true;
        } catch (IOException e) {
            logger.error("配置文件写入失败 ==> {}", e.getMessage());
            return false;
        }
    }
}
