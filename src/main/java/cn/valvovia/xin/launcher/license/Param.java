/*
 * Holds one parameter's code, name, value, value type, true and false defaults and description as
 * strings, exposed through getters only.
 */
package cn.valvovia.xin.launcher.license;

public class Param {
	protected String code;
	protected String name;
	protected String value;
	protected String valueType;
	protected String falseDefault;
	protected String trueDefault;
	protected String description;

	@Override
	protected Param clone() {
		Param copy = new Param();
		copy.code = this.code;
		copy.name = this.name;
		copy.value = this.value;
		copy.valueType = this.valueType;
		copy.falseDefault = this.falseDefault;
		copy.trueDefault = this.trueDefault;
		copy.description = this.description;
		return copy;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getValueType() {
		return valueType;
	}

	public String getFalseDefault() {
		return falseDefault;
	}

	public String getTrueDefault() {
		return trueDefault;
	}

	public String getDescription() {
		return description;
	}
}
