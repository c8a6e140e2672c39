/*
 * Declares one operation returning a code string, which may throw IOException.
 */
package cn.valvovia.xin.admin.serivce;

import java.io.IOException;

public interface AuthService {
	/**
	 * Admin通过证书获得Cipher
	 */
	String getCode() throws IOException;
}
