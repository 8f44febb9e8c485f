/*
 * Two ways of combining the selected tags; getName treats any value other than and as or.
 */
package com.evnedor.settings;

import java.io.Serializable;

public enum TagsFilterLogic implements Serializable {
	and,
	or;
	
	public static String getName(TagsFilterLogic tfl) {
		return tfl.equals(and) ? "все выбранные теги" : "любой из выбранных тегов";
	}
}
