/*
 * Small shared helpers: load a properties file, test for null or empty values, parse JSON with
 * fastjson, read XML with dom4j and delete a file tree.
 */
package cn.valvovia.xin.launcher.utils;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 公共方法：配置文件、JSON、XML、文件删除
 */
public class CommonFun {

    /**
     * 读取配置文件
     */
    public static Properties loadPropertiesFile(String path) throws IOException {
        Properties properties = new Properties();
        // try-with-resources closes the stream even when load fails. A missing file throws
        // FileNotFoundException to the caller.
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * 判断是否为空（null、空字符串、空Map）
     */
    public static boolean isNe(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other type, such as an empty List or array, counts as not empty.
        return false;
    }

    /**
     * JSON字符串转对象
     */
    public static <T> T json2Object(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * 读取XML文件
     */
    public static Document loadXMLFile(File file) throws DocumentException {
        return new SAXReader().read(file);
    }

    /**
     * 删除文件，文件夹连同其中的内容一起删除
     */
    public static void deleteFile(File file) {
        // listFiles returns null for a plain file, so only directories recurse. Children go first
        // because a directory must be empty before delete can remove it.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
