/*
 * Shared separator strings used to split configured address lists.
 */
package com.alvivio.component.constant;

public class SymbolConstant {
	// 分号
	public static final String SEMICOLON = ";";
	// 逗号
	public static final String COMMA = ",";
}
