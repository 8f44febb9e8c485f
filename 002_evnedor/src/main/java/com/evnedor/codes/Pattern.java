/*
 * One template string with a flag saying whether its code needs a line break; the getters turn a
 * null field into false or the empty string, store that default, and never return null.
 */
package com.evnedor.codes;

import java.io.Serializable;

public class Pattern implements Serializable {
	
	private Boolean needsLineBreak = false;
	private String pattern = "";

	public Pattern() {
	}
	
	public Pattern(String pattern) {
		super();
		this.pattern = pattern;
	}
	
	public Pattern(String pattern, Boolean needsLineBreak) {
		super();
		this.pattern = pattern;
		this.needsLineBreak = needsLineBreak;
	}
	
	public Boolean getNeedsLineBreak() {
		if (this.needsLineBreak == null) {
			this.needsLineBreak = false;
		}
		return needsLineBreak;
	}
	public void setNeedsLineBreak(Boolean needsLineBreak) {
		this.needsLineBreak = needsLineBreak;
	}
	public String getPattern() {
		if (this.pattern == null) {
			this.pattern = "";
		}
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

}
