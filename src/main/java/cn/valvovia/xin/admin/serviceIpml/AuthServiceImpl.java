/*
 * Returns the cipher string from LauncherValid.loadCipher. An IOException is turned into a logged
 * error and a null result, so callers must handle null.
 */
package cn.valvovia.xin.admin.serviceIpml;

import cn.valvovia.xin.admin.serivce.AuthService;
import cn.valvovia.xin.launcher.system.LauncherValid;
import cn.valvovia.xin.launcher.tomcat.SystemLogger;

import java.io.IOException;

public class AuthServiceImpl implements AuthService {
    private static final SystemLogger logger = new SystemLogger(AuthServiceImpl.class);

    @Override
    public String getCode() {
        String code = null;
        try {
            code = LauncherValid.loadCipher();
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        return code;
    }
}
