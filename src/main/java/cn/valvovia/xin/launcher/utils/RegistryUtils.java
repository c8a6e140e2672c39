/*
 * Reads and writes string values in java.util.prefs nodes, choosing the user or system root from
 * the hkey argument and mapping a backslash key path onto a node path. Each write is flushed at
 * once, so it reaches the backing store.
 */
package cn.valvovia.xin.launcher.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * 注册表读写，基于 java.util.prefs.Preferences：
 * Windows 下存于注册表（HKEY_CURRENT_USER 对应 userRoot），其他系统存于 Preferences 的文件存储
 */
public class RegistryUtils {

    private static final int HKEY_CURRENT_USER = 0x80000001;

    private static Preferences node(int hkey, String key) {
        // Only the exact HKEY_CURRENT_USER value selects the user root; any other hkey uses the
        // system root. Backslashes become slashes, so Software\X maps to node Software/X.
        Preferences root = hkey == HKEY_CURRENT_USER ? Preferences.userRoot() : Preferences.systemRoot();
        return root.node(key.replace('\\', '/'));
    }

    private static void flush(Preferences node) throws InvocationTargetException {
        try {
            node.flush();
        } catch (BackingStoreException e) {
            throw new InvocationTargetException(e);
        }
    }

    /**
     * 读取键值，不存在时返回null
     */
    public static String readString(int hkey, String key, String valueName) throws IllegalAccessException, InvocationTargetException {
        return node(hkey, key).get(valueName, null);
    }

    /**
     * 创建键
     */
    public static void createKey(int hkey, String key) throws IllegalAccessException, InvocationTargetException {
        flush(node(hkey, key));
    }

    /**
     * 写入键值
     */
    public static void writeStringValue(int hkey, String key, String valueName, String value) throws IllegalAccessException, InvocationTargetException {
        Preferences node = node(hkey, key);
        node.put(valueName, value);
        flush(node);
    }
}
