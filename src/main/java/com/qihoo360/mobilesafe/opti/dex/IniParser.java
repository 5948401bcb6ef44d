/*
 * Reads INI-style text from a UTF-8 stream into one default Properties plus one Properties per
 * [section], then answers lookups by section and key. load is a single-pass character state
 * machine over 4096-char chunks. '=' or ':' ends a key and a line break ends a value. ';' or '#'
 * starts a comment that runs to the end of the line, and a backslash escapes the next character.
 * Keys seen before any section header go into the defaults.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class IniParser {
	private final Properties defaults;
	private final Map<String, Properties> sections;

	public IniParser() {
		defaults = new Properties();
		sections = new HashMap<String, Properties>();
	}

	public void load(final InputStream stream) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
		// State, key and buffer all live outside the chunk loop, so a key or value may span two
		// reads.
		final char chars[] = new char[4096];
		int cnt = reader.read(chars, 0, 4096);
		ParseState state = ParseState.NORMAL;
		boolean inSection = false;
		String section = null;
		String key = null;
		String value = null;
		StringBuilder sb = new StringBuilder();

		while (cnt>=0) {
			for (int i=0; i<cnt; ++i) {
				final char c = chars[i];

				// A comment ends at CR or LF, and that break falls through to the switch. So in
				// 'a=1 ; note' the pending value '1' is still stored.
				if (state==ParseState.COMMENT) {
					if (c!='\r' && c!='\n') {
						continue;
					}

					state = ParseState.NORMAL;
				}

				// The escaped character is kept literally. An escaped CR switches to ESC_CRNL so
				// that a following LF is kept too, which lets a value continue onto the next line.
				if (state==ParseState.ESCAPE) {
					sb.append(c);
					if (c=='\r') {
						state = ParseState.ESC_CRNL;
					} else {
						state = ParseState.NORMAL;
					}
					continue;
				}

				switch (c) {
					case '\r':
					case '\n':
						if (state==ParseState.ESC_CRNL && c=='\n') {
							sb.append(c);
							state = ParseState.NORMAL;
							break;
						}

						// An empty buffer (blank line, or 'a=' with nothing after it) stores
						// nothing. key is reset either way, so it never carries into the next
						// line.
						if (sb.length()> 0) {
							value = sb.toString().trim();
							sb = new StringBuilder();
							if (key!=null) {
								if (section==null) {
									setProperty(key, value);
								} else {
									setSectionProperty(section, key, value);
								}
							}
						}
						key = null;
						break;
					// Any text buffered before '[' is discarded.
					case '[':
						inSection = true;
						sb = new StringBuilder();
						break;
					case ']':
						if (inSection) {
							// Each header installs a fresh Properties, so a repeated [s] drops the
							// keys read under the earlier [s].
							section = sb.toString().trim();
							sb = new StringBuilder();
							sections.put(section, new Properties());
							inSection = false;
						} else {
							sb.append(c);
						}
						break;
					case ':':
					case '=':
						if (key==null) {
							key = sb.toString().trim();
							sb = new StringBuilder();
							break;
						}

						sb.append(c);
						break;
					case '\\':
						state = ParseState.ESCAPE;
						break;
					case ';':
					case '#':
						state = ParseState.COMMENT;
						break;
					default:
						sb.append(c);
					}
			}

			cnt = reader.read(chars, 0, 4096);
		}

		// Stores the last value when the stream ends without a trailing newline.
		if (sb.length()> 0) {
			value = sb.toString().trim();
			sb = new StringBuilder();
			if (key!=null) {
				if (section==null) {
					setProperty(key, value);
				} else {
					setSectionProperty(section, key, value);
				}
			}
		}
	}

	public void setProperty(final String key, final String value) {
		defaults.setProperty(key, value);
	}

	/**
	 * Creates the section on demand, so values can be set before or without a header.
	 */
	public void setSectionProperty(final String section, final String key, final String value) {
		Properties prop = sections.get(section);
		if (prop==null) {
			prop = new Properties();
			sections.put(section, prop);
		}
		prop.setProperty(key, value);
	}

	/**
	 * Returns null for an unknown section or key. The defaults are never consulted here.
	 */
	public String getSectionProperty(final String section, final String key) {
		final Properties prop = sections.get(section);
		if (prop==null) return null;
		return prop.getProperty(key);
	}
}
