/*
 * Checks login credentials and changes the password, using settings loaded once from
 * conf/XinLauncher.ini under the working directory when the class initialises. Both methods share
 * the static config: login only reads it, while editPass updates it in memory and writes the
 * changed keys back through Tools.updateProperties. If that write reports failure, editPass puts
 * back the earlier in-memory copy. Each method returns a map holding a state of success or fail
 * and a message.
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

public class LoginServiceImpl implements LoginService{
	public static Properties config = new Properties();
	private static SystemLogger logger = new SystemLogger(LoginServiceImpl.class);

	static{
		// If loading throws, config keeps its initial empty Properties.
		try {
			config = CommonFun.loadPropertiesFile(System.getProperty("user.dir")+File.separator+"conf"+File.separator+"XinLauncher.ini");
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	}

	@Override
	public Map login(String user ,String pass) {
		 Map map = new HashMap();
		 String name = config.getProperty("login.user");
		 String checkPassword = config.getProperty("login.pass");
		 if(user.equals(name) && Tools.checkPass(pass, checkPassword)){
			 // login.edit must hold an integer here; a missing or non-numeric value makes
			 // Integer.valueOf throw NumberFormatException.
			 int edit = Integer.valueOf(config.getProperty("login.edit"));
			 map.put("state", "success");
	         map.put("mes", "");
	         map.put("edit", edit);
	         Long startTs = System.currentTimeMillis();
	         map.put("token", startTs);
		 }else{
			 map.put("state", "fail");
	         map.put("mes", "用户名或密码错误");
		 }
		return map;
	}



	@Override
	public Map editPass(String pass ,String editPass) {
		Map map = null;
		map = new HashMap();
		String newPass = Tools.hashPass(editPass);
		String checkPassword = config.getProperty("login.pass");
		if(Tools.checkPass(pass, checkPassword)){
			// The snapshot is taken before the setProperty calls, so a failed write can restore
			// the earlier in-memory settings.
			Properties saved = (Properties) config.clone();
			config.setProperty("login.pass", newPass);
			config.setProperty("login.edit", "1");
			// Alternating key and value pairs that updateProperties writes to the file.
			String[] value = new String[]{
					"login.pass",newPass,
					"login.edit", "1"
			};
			String file = System.getProperty("user.dir")+File.separator+"conf"+File.separator+"XinLauncher.ini";
			boolean isSuccess  =Tools.updateProperties(config , file,  value);
			if (isSuccess) {
				map.put("state", "success");
		        map.put("mes", "");
			}else {
				config = saved;
				map.put("state", "fail");
				map.put("mes", "系统异常,密码修改失败!");
			}
		}else{
			map.put("state", "fail");
	        map.put("mes", "密码错误");
		}
		return map;
	}

}
