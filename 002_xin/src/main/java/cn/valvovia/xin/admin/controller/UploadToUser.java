/*
 * Accepts a multipart POST at /upload carrying a license file, checks it with
 * LicenseValid.readLicense, stores it as the license file and reloads applications. Each outcome
 * is reported as JSON with state success, fail or error, except an empty form, which returns no
 * body.
 */
package cn.valvovia.xin.admin.controller;

import cn.valvovia.xin.launcher.license.LicenseValid;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Admin文件（授权文件）上传的控制类
 */
@WebServlet(loadOnStartup = 1, urlPatterns = "/upload")
public class UploadToUser extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.getWriter().println("请以POST方式访问该URL");
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Map<String, Object> map = new HashMap<String, Object>();
		resp.setContentType("text/javascript;charset=UTF-8");
		resp.setHeader("Cache-Control", "no-cache");
		// Non-multipart requests are rejected with state fail before any parsing.
		if (!ServletFileUpload.isMultipartContent(req)) {
			map.put("state", "fail");
			map.put("error", "表单必须包含 enctype=multipart/form-data");
			Writer writer = resp.getWriter();
			writer.write(JSONObject.toJSONString(map));
			return;
		}
		// 创建文件项目工厂对象
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// 获取系统默认的临时文件保存路径
		File repository = new File(System.getProperty("java.io.tmpdir"));
		// 设置临时文件夹
		factory.setRepository(repository);
		// 用工厂实例化上传组件,ServletFileUpload 用来解析文件上传请求
		ServletFileUpload upload = new ServletFileUpload(factory);
		// Keeps non-ASCII file names in part headers readable.
		upload.setHeaderEncoding("UTF-8");
		try {
			// 解析结果放在List中
			List<FileItem> formItems = upload.parseRequest(req);
			if (formItems == null || formItems.size() <= 0) {
				return;
			}
			// 只处理第一个表单项
			Iterator<FileItem> iterator = formItems.iterator();
			if (!iterator.hasNext()) {
				return;
			}
			FileItem item = iterator.next();
			try {
				// The content is checked and loaded into License before anything touches disk, so
				// a rejected upload leaves the stored license file as it was; the failure reaches
				// the outer catch and becomes state error.
				LicenseValid.readLicense(item.getInputStream());
			} catch (Exception e) {
				throw new Exception("载入授权文件失败： " + e.getMessage());
			}
			// The old file is replaced by the same uploaded content that was just validated.
			if (LicenseValid.licensefile.exists()) {
				LicenseValid.licensefile.delete();
			}
			item.write(LicenseValid.licensefile);
			item.delete();
			map.put("state", "success");
			map.put("error", "");
			Writer writer = resp.getWriter();
			writer.write(JSONObject.toJSONString(map));
			// Applications reload only after the success reply is written.
			cn.valvovia.xin.launcher.Starter.reloadApps();
		} catch (Exception e) {
			map.put("state", "error");
			map.put("error", e.getMessage());
			Writer writer = resp.getWriter();
			writer.write(JSONObject.toJSONString(map));
		}
	}
}
