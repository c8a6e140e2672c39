/*
 * Holds one process-wide license as a private static instance: init fills it from a JSON string,
 * initDEV sets its dev flag, and getLicense hands out a copy so callers work on that copy rather
 * than the shared object. The static validLicense and error fields report the result of the last
 * init.
 */
package cn.valvovia.xin.launcher.license;

import cn.valvovia.xin.launcher.utils.CommonFun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class License {

	public static boolean validLicense = false;
	public static String error;

	private String applicationGroup;
	private List<Application> applications;
	private Map<String, String> company;
	private boolean is_dev;

	/**
	 * init must have run first: clone walks the applications list, which stays null until then.
	 */
	public static License getLicense() {
		return license.clone();
	}

	@SuppressWarnings("unchecked")
	public static void init(String licenseJSON) {
		// Each init replaces group, company and application list but leaves the dev flag as
		// initDEV set it.
		Map<String, Object> licenseMap = CommonFun.json2Object(licenseJSON, Map.class);
		validLicense = true;
		error = null;
		license.applicationGroup = (String) licenseMap.get("application_group");
		license.company = (Map<String, String>) licenseMap.get("company");
		license.applications = new ArrayList<>();
		List<Map<String, Object>> apps = (List<Map<String, Object>>) licenseMap.get("applications");
		for (Map<String, Object> appMap : apps) {
			Application app = new Application();
			app.code = (String) appMap.get("application_code");
			app.name = (String) appMap.get("name");
			app.version = (String) appMap.get("version");
			app.expiryTime = (Long) appMap.get("expiryTime");
			app.grade = (String) appMap.get("grade");
			app.gradeName = (String) appMap.get("gradeName");
			app.popedoms = (List<Map<String, String>>) appMap.get("popedoms");
			app.params = new HashMap<>();
			List<Map<String, Object>> paramList = (List<Map<String, Object>>) appMap.get("params");
			for (Map<String, Object> paramMap : paramList) {
				Param param = new Param();
				param.code = (String) paramMap.get("code");
				param.name = (String) paramMap.get("name");
				param.value = (String) paramMap.get("value");
				param.description = (String) paramMap.get("description");
				// Params are keyed by code, so a later param with the same code replaces the
				// earlier one.
				app.params.put(param.code, param);
			}
			license.applications.add(app);
		}
	}

	public static void initDEV(boolean is_dev) {
		license.is_dev = is_dev;
	}

	@Override
	protected License clone() {
		License copy = new License();
		copy.applicationGroup = this.applicationGroup;
		copy.applications = new ArrayList<>();
		for (Application application : this.applications) {
			copy.applications.add(application.clone());
		}
		// The company map is copied into a new HashMap, so the copy's map is separate from the
		// singleton's.
		copy.company = new HashMap<>();
		copy.is_dev = this.is_dev;
		copy.company.putAll(this.company);
		return copy;
	}

	public String getApplicationGroup() {
		return applicationGroup;
	}

	public List<Application> getApplications() {
		return applications;
	}

	public Map<String, String> getCompany() {
		return company;
	}

	public boolean isIs_dev() {
		return is_dev;
	}

	/**
	 * Declared after validLicense and error, so static initialization creates it last; every
	 * static method works on this one object.
	 */
	private static License license = new License();
}
