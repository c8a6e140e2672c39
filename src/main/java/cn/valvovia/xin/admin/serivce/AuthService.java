/*
 * A single-method contract for obtaining a code string, which AuthServiceImpl supplies from
 * LauncherValid.
 */
package cn.valvovia.xin.admin.serivce;

public interface AuthService {
    public String getCode();
}
