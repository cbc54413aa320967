/*
 * Stand-in for the app's servers (tests only): the little JSON reading and writing StandInServer needs.
 * Objects read as LinkedHashMap, arrays as ArrayList, numbers as Long or Double.
 */
package com.mireno.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Parses one JSON value; throws IllegalArgumentException on malformed text. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.space();
		if (p.i != text.length()) throw p.error();
		return value;
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object v, StringBuilder out) {
		if (v instanceof Map) {
			out.append('{');
			String comma = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				out.append(comma);
				quote(String.valueOf(e.getKey()), out);
				out.append(':');
				write(e.getValue(), out);
				comma = ",";
			}
			out.append('}');
		} else if (v instanceof List) {
			out.append('[');
			String comma = "";
			for (Object item : (List<?>) v) {
				out.append(comma);
				write(item, out);
				comma = ",";
			}
			out.append(']');
		} else if (v instanceof Number || v instanceof Boolean || v == null) {
			out.append(v);
		} else {
			quote(v.toString(), out);
		}
	}

	private static void quote(String text, StringBuilder out) {
		out.append('"');
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') out.append('\\').append(c);
			else if (c == '\n') out.append("\\n");
			else if (c == '\r') out.append("\\r");
			else if (c == '\t') out.append("\\t");
			else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
			else out.append(c);
		}
		out.append('"');
	}

	private Object value() {
		space();
		if (i >= s.length()) throw error();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<>();
			i++;
			if (next('}')) return map;
			do {
				space();
				if (i >= s.length() || s.charAt(i) != '"') throw error();
				String key = string();
				if (!next(':')) throw error();
				map.put(key, value());
			} while (next(','));
			if (!next('}')) throw error();
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<>();
			i++;
			if (next(']')) return list;
			do {
				list.add(value());
			} while (next(','));
			if (!next(']')) throw error();
			return list;
		}
		if (c == '"') return string();
		if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
		if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
		if (s.startsWith("null", i)) { i += 4; return null; }
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String number = s.substring(start, i);
		try {
			// Leading zeros and a leading plus sign pass here, though standard JSON rejects both.
			// "007" is read as the Long 7 through this branch, and "+5" as the Double 5.0 through
			// Double.valueOf.
			if (number.matches("-?\\d+")) return Long.valueOf(number);
			return Double.valueOf(number);
		} catch (NumberFormatException e) {
			throw error();
		}
	}

	private String string() {
		StringBuilder out = new StringBuilder();
		i++;
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (c == '"') return out.toString();
			if (c != '\\') {
				out.append(c);
				continue;
			}
			if (i >= s.length()) break;
			char e = s.charAt(i++);
			switch (e) {
			case 'n': out.append('\n'); break;
			case 'r': out.append('\r'); break;
			case 't': out.append('\t'); break;
			case 'b': out.append('\b'); break;
			case 'f': out.append('\f'); break;
			case 'u':
				if (i + 4 > s.length()) throw error();
				out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
				break;
			// An escape letter that standard JSON does not define, such as \q, gives the letter
			// itself here instead of an error.
			default: out.append(e);
			}
		}
		throw error();
	}

	private boolean next(char c) {
		space();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + i + ": " + s);
	}
}
