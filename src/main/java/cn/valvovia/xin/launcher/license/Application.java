/*
 * Holds one licensed application's attributes: code, name, version, expiry time, grade, popedoms,
 * and Param entries keyed by code. clone builds an independent copy by rebuilding both collections
 * and cloning each Param.
 */
package cn.valvovia.xin.launcher.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Application {
	protected String code;
	protected String name;
	protected String version;
	protected long expiryTime;
	protected String grade;
	protected String gradeName;
	protected List<String> popedoms;
	protected Map<String, Param> params;

	@Override
	protected Application clone() {
		Application copy = new Application();
		copy.code = this.code;
		copy.name = this.name;
		copy.version = this.version;
		copy.expiryTime = this.expiryTime;
		copy.grade = this.grade;
		copy.gradeName = this.gradeName;
		// clone requires popedoms and params to be non-null; otherwise the loops throw
		// NullPointerException.
		copy.popedoms = new ArrayList<>();
		for (String popedom : this.popedoms) {
			copy.popedoms.add(popedom);
		}
		copy.params = new HashMap<>();
		for (Param param : this.params.values()) {
			Param paramCopy = param.clone();
			// The copy is keyed by each cloned Param's own code, not by the original map key.
			copy.params.put(paramCopy.code, paramCopy);
		}
		return copy;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public String getGrade() {
		return grade;
	}

	public String getGradeName() {
		return gradeName;
	}

	/**
	 * Getters hand out the live collections, so callers can change this object's contents through
	 * them.
	 */
	public List<String> getPopedoms() {
		return popedoms;
	}

	public Map<String, Param> getParams() {
		return params;
	}

	public Param getParam(String code) {
		return params.get(code);
	}
}
