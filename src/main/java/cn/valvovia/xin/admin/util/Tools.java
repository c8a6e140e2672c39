/*
 * Stores login passwords as salted PBKDF2 strings and checks them, still accepting older unsalted
 * MD5 hex values, and writes changed settings back to a properties file. hashPass and checkPass
 * share the pbkdf2$ prefix and the $-separated layout built by hashPass, and both call pbkdf2 to
 * derive the digest.
 */
package cn.valvovia.xin.admin.util;

import cn.valvovia.xin.launcher.tomcat.SystemLogger;
import cn.valvovia.xin.launcher.utils.MD5;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Tools {
    private static final SystemLogger logger = new SystemLogger(Tools.class);
    private static final String PASS_PREFIX = "pbkdf2$";
    /**
     * Iteration count written into every new hash. checkPass reads the count back from the stored
     * string, so hashes made with an earlier count still verify after this changes.
     */
    private static final int PASS_ITERATIONS = 600000;

    /**
     * 更新配置文件
     * @param config 配置
     * @param file 配置文件路径
     * @param keyValues 依次为键、值、键、值...
     * @return 写入成功返回true
     */
    public static boolean updateProperties(Properties config, String file, String[] keyValues) {
        // The test i + 1 < length drops an unpaired trailing key: with three entries, only
        // keyValues[0] is set, to keyValues[1].
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            config.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole config replaces the file's contents, including entries set before this
            // call. The passed object stays changed even if this write fails.
            config.store(out, null);
            return true;
        } catch (IOException e) {
            logger.error("配置文件写入失败 ==> {}", e.getMessage());
            return false;
        }
    }

    /**
     * 密码摘要：加盐的 PBKDF2WithHmacSHA256，格式为 pbkdf2$迭代次数$盐$摘要（Base64）
     * @param pass 明文密码
     * @return 写入配置文件的摘要
     */
    public static String hashPass(String pass) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Base64.Encoder base64 = Base64.getEncoder();
        return PASS_PREFIX + PASS_ITERATIONS + "$" + base64.encodeToString(salt) + "$"
                + base64.encodeToString(pbkdf2(pass, salt, PASS_ITERATIONS));
    }

    /**
     * 校验密码，配置文件中尚未修改过的旧密码为 MD5 摘要
     * @param pass 明文密码
     * @param stored 配置文件中的摘要
     * @return 一致返回true
     */
    public static boolean checkPass(String pass, String stored) {
        // A value without the prefix is compared as MD5 hex; a null stored value never matches.
        if (stored == null || !stored.startsWith(PASS_PREFIX)) {
            return MD5.md5(pass).equals(stored);
        }
        // Standard Base64 never emits '$', so a value from hashPass splits into exactly prefix,
        // iterations, salt and digest.
        String[] parts = stored.split("\\$");
        Base64.Decoder base64 = Base64.getDecoder();
        byte[] hash = pbkdf2(pass, base64.decode(parts[2]), Integer.parseInt(parts[1]));
        return MessageDigest.isEqual(base64.decode(parts[3]), hash);
    }

    private static byte[] pbkdf2(String pass, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
