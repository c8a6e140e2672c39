package cn.valvovia.xin.admin.serivce;

import java.util.Map;

/**
 * Results carry state (success or fail) and message mes.
 */
public interface LoginService {
	
	/**
	 * 登陆信息验证
	* @param user 用户账号
	* @param pass 用户密码
	 */
	Map login(String user,String pass);
	
	/**
	 * 管理员用户密码修改设置
	* @param oldpass 旧密码
	* @param newpass 新密码
	 */
	Map editPass(String oldpass,String newpass);
	
}
