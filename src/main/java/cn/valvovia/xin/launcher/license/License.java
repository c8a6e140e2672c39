/*
 * Holds one process-wide license parsed from JSON. init fills the static instance and sets
 * validLicense true, and clearLicense resets every field to empty values and the flag to false.
 * getLicense hands out a copy with its own applications list and company map, with dev read from
 * Starter at copy time. Starter.loadApps checks validLicense before deploying apps. Application
 * and Param objects are filled here by direct field assignment.
 */
package cn.valvovia.xin.launcher.license;

import cn.valvovia.xin.launcher.Starter;
import cn.valvovia.xin.launcher.utils.CommonFun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class License {
    public static boolean validLicense = false;
	public static String error;
	private String applicationGroup;
	private String applicationGroupCode;
	private List<Application> applications;
	private Map<String, String> company;
	private boolean dev;

	/**
	 * Until init or clearLicense runs, applications and company are null, and clone iterates them,
	 * so getLicense needs one of those to have run first.
	 */
	private static License license = new License();

	public static License getLicense() {
		return license.clone();
	}

	public static void init(String licenseJSON) {
		Map<String, Object> licenseMap = CommonFun.json2Object(licenseJSON, Map.class);
		// The flag is set before any field is read, so an exception while parsing later entries
		// leaves validLicense true with only the fields filled so far.
		License.validLicense = true;
		License.error = null;
		license.applicationGroup = (String) licenseMap.get("application_group");
		license.applicationGroupCode = (String) licenseMap.get("application_group_code");
		license.company = (Map<String, String>) licenseMap.get("company");
		license.applications = new ArrayList<>();
		license.secret = (String) licenseMap.get("secret");
		license.auth_code = (String) licenseMap.get("auth_code");
		// Accepts a string or a number through toString; when the key is absent, path_key keeps
		// whatever an earlier init or clearLicense left.
		Object pathKey = licenseMap.get("path_key");
		if (pathKey != null) {
			license.path_key = pathKey.toString();
		}
		List<Map<String, Object>> apps = (List<Map<String, Object>>) licenseMap.get("applications");
		for (Map<String, Object> app : apps) {
			Application application = new Application();
			application.code = (String) app.get("application_code");
			application.name = (String) app.get("name");
			application.version = (String) app.get("version");
			// The cast requires the parsed value to be a Long or null.
			application.expiryTime = (Long) app.get("expiryTime");
			application.grade = (String) app.get("grade");
			application.gradeName = (String) app.get("gradeName");
			application.popedoms = (List<String>) app.get("popedoms");
			application.params = new HashMap<>();
			List<Map<String, Object>> params = (List<Map<String, Object>>) app.get("params");
			for (Map<String, Object> param : params) {
				Param p = new Param();
				p.code = (String) param.get("code");
				p.name = (String) param.get("name");
				// Concatenation turns null into the text "null" and numbers into their text,
				// whereas the defaults below map null to "". valueType has no null check, so it
				// must be present.
				p.value = param.get("value") + "";
				p.valueType = param.get("valueType").toString();
				p.falseDefault = param.get("falseDefault") == null ? "" : param.get("falseDefault").toString();
				p.trueDefault = param.get("trueDefault") == null ? "" : param.get("trueDefault").toString();
				p.description = (String) param.get("description");
				// Keyed by code, so a duplicate code within one application keeps the last param.
				application.params.put(p.code, p);
			}
			license.applications.add(application);
		}
	}

	/**
	 * Uses empty strings and containers rather than null so that clone and the getters still work
	 * after a clear.
	 */
	public static void clearLicense() {
		License.validLicense = false;
		License.error = null;
		license.applicationGroup = "";
		license.applicationGroupCode = "";
		license.company = new HashMap<>();
		license.applications = new ArrayList<>();
		license.secret = "";
		license.auth_code = "";
		license.path_key = "";
	}

	@Override
	protected License clone() {
		License tmp = new License();
		tmp.applicationGroup = this.applicationGroup;
		tmp.applicationGroupCode = this.applicationGroupCode;
		tmp.applications = new ArrayList<>();
		for (Application application : this.applications) {
			tmp.applications.add(application.clone());
		}
		tmp.company = new HashMap<>();
		// dev is not copied from this instance; each copy takes Starter's current dev mode.
		tmp.dev = Starter.isDev();
		tmp.company.putAll(this.company);
		tmp.secret = this.secret;
		tmp.auth_code = this.auth_code;
		tmp.path_key = this.path_key;
		return tmp;
	}

	public boolean isDev() {
		return dev;
	}

	public String getApplicationGroup() {
		return applicationGroup;
	}

	public String getApplicationGroupCode() {
		return applicationGroupCode;
	}

	public List<Application> getApplications() {
		return applications;
	}

	public Map<String, String> getCompany() {
		return company;
	}

	private String secret;
	private String auth_code;

	public String getSecret() {
		return secret;
	}

	public String getAuth_code() {
		return auth_code;
	}

	private String path_key;

	public String getPath_key() {
		return path_key;
	}
}
