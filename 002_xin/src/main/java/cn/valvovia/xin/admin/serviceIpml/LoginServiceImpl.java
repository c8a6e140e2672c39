package cn.valvovia.xin.admin.serviceIpml;

import cn.valvovia.xin.admin.serivce.LoginService;
import cn.valvovia.xin.admin.util.Tools;
import cn.valvovia.xin.launcher.utils.CommonFun;
import cn.valvovia.xin.launcher.utils.MD5;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LoginServiceImpl implements LoginService{
	public static Properties config = null;
	static {
		try {
			config = CommonFun.loadPropertiesFile(System.getProperty("user.dir") + File.separator + "conf" + File.separator + "XinLauncher.ini");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public Map login(String user, String pass) {
		Map map = new HashMap();
		String password = MD5.md5(pass); //密码加密
		String name = config.getProperty("login.user");
		String checkPassword = config.getProperty("login.pass");
		if(user.equals(name) && password.equals(checkPassword)){
			int edit = Integer.valueOf(config.getProperty("login.edit"));
			map.put("state", "success");
			map.put("mes", "");
			map.put("edit", edit);
			Long startTs=System.currentTimeMillis();
			map.put("token", startTs); 
		}else {
			map.put("state", "fail");
			map.put("mes", "用户名或密码错误");
		}
		return map;
	}

	@Override
	public Map editPass(String pass, String editPass) {
		Map map  = null;
		map = new HashMap();
		String password = MD5.md5(pass); //原密码加密
		String newPass = MD5.md5(editPass); //新密码加密
		String checkPassword = config.getProperty("login.pass");
		if(password.equals(checkPassword)){
			config.setProperty("login.pass", newPass);
			//标记密码已修改
			config.setProperty("login.edit", "1");
			String[] value = {"login.pass",newPass,"login.edit","1"};
			String file = System.getProperty("user.dir") + File.separator + "conf" + File.separator + "XinLauncher.ini";
			boolean isSuccess = Tools.updateProperties(config, file, value);
			if (isSuccess) {
				map.put("state", "success");
				map.put("mes", "");
			}
		}else {
			map.put("state", "fail");
			map.put("mes", "密码错误");
		}
		return map;
	}

}
