/*
 * Returns the cipher string from LauncherValid.loadCipher, or null when that read throws an
 * IOException, which is only printed.
 */
package cn.valvovia.xin.admin.serviceIpml;

import cn.valvovia.xin.admin.serivce.AuthService;
import cn.valvovia.xin.launcher.system.LauncherValid;

import java.io.IOException;

public class AuthServiceImpl implements AuthService{

	@Override
	public String getCode() {
		String code = null;
		try {
			code = LauncherValid.loadCipher();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return code;
	}
}
