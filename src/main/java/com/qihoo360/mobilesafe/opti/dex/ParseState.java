/*
 * Lexer states for IniParser.load; ESC_CRNL follows an escaped carriage return.
 */
package com.qihoo360.mobilesafe.opti.dex;

enum ParseState {
	NORMAL,
	ESCAPE,
	ESC_CRNL,
	COMMENT
}
