/*
 * Accepts a multipart POST carrying a license file, validates it through LicenseValid, stores it
 * as LicenseValid.LicenseFile and then reloads the launcher's apps. Each outcome is reported as a
 * JSON object with state and error keys. The state is fail for a non-multipart request, error when
 * parsing, validation or writing throws, and success otherwise. GET only prints a plain-text
 * notice asking for POST.
 */
package cn.valvovia.xin.admin.controller;

import cn.valvovia.xin.launcher.license.LicenseValid;
import cn.valvovia.xin.launcher.tomcat.SystemLogger;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@WebServlet(loadOnStartup = 1, urlPatterns = "/upload")
public class UploadToUser extends HttpServlet {
    private static final SystemLogger logger = new SystemLogger(LicenseValid.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().println("请以POST方式访问该URL");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> map = new HashMap<>();
        resp.setContentType("text/javascript;charset=UTF-8");
        resp.setHeader("Cache-Control", "no-cache");
        // A non-multipart request is rejected before any parsing, so its body is never read.
        if (!ServletFileUpload.isMultipartContent(req)) {
            map.put("state", "fail");
            map.put("error", "表单必须包含 enctype=multipart/form-data");
            logger.error("表单必须包含 enctype=multipart/form-data");
            Writer writer = resp.getWriter();
            writer.write(JSONObject.toJSONString(map));
            return;
        }
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Upload items are buffered under the JVM temp directory, and DiskFileItemFactory's
        // default size threshold decides between memory and disk.
        factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
        ServletFileUpload upload = new ServletFileUpload(factory);
        // UTF-8 header encoding keeps non-ASCII file names intact when the multipart headers are
        // parsed.
        upload.setHeaderEncoding("UTF-8");
        try {
            List<FileItem> formItems = upload.parseRequest(req);

            if (formItems != null && formItems.size() > 0) {
                // Only the first uploaded item is taken as the license file
                for (FileItem item : formItems) {
                    try {
                        // The stream is parsed and validated before anything is written to disk,
                        // and the old file is deleted only after both checks pass, so a rejected
                        // upload leaves the existing license file in place.
                        LicenseValid.readLicense(item.getInputStream());
                    } catch (Exception e) {
                        logger.error("载入授权文件失败: {}", e.getMessage());
                        throw new Exception("载入授权文件失败： " + e.getMessage());
                    }
                    try {
                        LicenseValid.checkLicenseGroupCode();
                    } catch (Exception e) {
                        throw new Exception(e.getMessage());
                    }

                    // The previous file is removed first because item.write targets the same path.
                    if (LicenseValid.LicenseFile.exists())
                        LicenseValid.LicenseFile.delete();

                    item.write(LicenseValid.LicenseFile);
                    // Releases any temporary storage the FileItem holds.
                    item.delete();
                    break;
                }
            } else {
                // With no items, the method returns without writing a body, so the client gets an
                // empty response.
                return;
            }
            map.put("state", "success");
            map.put("error", "");
            Writer writer = resp.getWriter();
            writer.write(JSONObject.toJSONString(map));
            // The reload runs only after the new file is in place and the success body has been
            // written.
            cn.valvovia.xin.launcher.Starter.reloadApps();
        } catch (Exception ex) {
            map.put("state", "error");
            map.put("error", ex.getMessage());
            logger.error(ex.getMessage());
            Writer writer = resp.getWriter();
            writer.write(JSONObject.toJSONString(map));
        }
    }
}
