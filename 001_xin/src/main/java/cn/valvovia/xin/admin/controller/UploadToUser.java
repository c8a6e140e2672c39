/*
 * Accepts a license file uploaded by multipart POST to /upload and answers with a JSON object
 * holding a state and an error message. The first form item is checked by
 * LicenseValid.readLicense, then written over LicenseValid.licensefile, after which
 * Starter.reloadApps is called. Validation runs before the old file is deleted, so an upload that
 * fails the check leaves the stored license untouched. GET only returns a text hint to use POST.
 */
package cn.valvovia.xin.admin.controller;

import cn.valvovia.xin.launcher.Starter;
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

@WebServlet(loadOnStartup=1,urlPatterns="/upload")
public class UploadToUser extends HttpServlet {

	/**
	 * The logger is built with LicenseValid.class, so its entries carry that class rather than
	 * this servlet.
	 */
	private static SystemLogger logger = new SystemLogger(LicenseValid.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		resp.getWriter().println("请以POST方式访问该URL");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Map<String, Object> map = new HashMap<>();

		// The body is JSON even though the declared type is text/javascript.
		resp.setContentType("text/javascript;charset=UTF-8");
		resp.setHeader("Cache-Control", "no-cache");

		// 检查是否为多媒体上传
		if (!ServletFileUpload.isMultipartContent(req)) {
			// 如果不是则停止
			map.put("state", "fail");
			map.put("error", "表单必须包含 enctype=multipart/form-data");
			logger.error("表单必须包含 enctype=multipart/form-data");
			
			Writer writer = resp.getWriter();
			writer.write(JSONObject.toJSONString(map));
			return;
		}

		// 配置上传参数
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// 临时文件存储于系统临时目录中
		factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
		ServletFileUpload upload = new ServletFileUpload(factory);
		// 处理乱码
		upload.setHeaderEncoding("UTF-8");

		// 开始读取上传信息
		try {
			List<FileItem> formItems = upload.parseRequest(req);
			// If parsing yields no items, nothing is written and the response body stays empty.
			if (formItems != null && formItems.size() > 0) {
				// 只处理第一个上传项
				for (FileItem item : formItems) {
					try {
						LicenseValid.readLicense(item.getInputStream());
					} catch (Exception e) {
						logger.error("载入授权文件失败: {}", new Object[]{e.getMessage()});
						// Rethrowing sends control to the outer catch, which reports state "error"
						// with this message.
						throw new Exception("载入授权文件失败： " + e.getMessage());
					}
					if (LicenseValid.licensefile.exists()) {
						LicenseValid.licensefile.delete();
					}
					item.write(LicenseValid.licensefile);
					item.delete();

					map.put("state", "success");
					map.put("error", "");
					Writer writer = resp.getWriter();
					writer.write(JSONObject.toJSONString(map));
					// The reload runs only after the success JSON has been written to the client.
					Starter.reloadApps();
					break;
				}
			}
		} catch (Exception e) {
			map.put("state", "error");
			map.put("error", e.getMessage());
			logger.error(e.getMessage());
			Writer writer = resp.getWriter();
			writer.write(JSONObject.toJSONString(map));
			return;
		}

	}

}
