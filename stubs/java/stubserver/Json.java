// Part of the stand-in for the app's backend server (see BackendServer): a tiny JSON writer and reader.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Part of the stand-in for the app's backend server: a tiny JSON writer (maps, lists, strings, numbers) and reader. */
final class Json {
	private Json() {
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			// Null is written as an empty string, where JSON writes null; the parser below reads
			// null back as null.
			sb.append("\"\"");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				string(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first) sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			string(sb, v.toString());
		}
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		sb.append('"');
	}

	/** Reads a JSON text into LinkedHashMap / ArrayList / String / Double / Boolean / null. */
	static Object parse(String s) {
		int[] pos = {0};
		Object v = value(s, pos);
		skip(s, pos);
		if (pos[0] != s.length()) throw new IllegalArgumentException("trailing text at " + pos[0]);
		return v;
	}

	private static void skip(String s, int[] p) {
		while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
	}

	private static Object value(String s, int[] p) {
		skip(s, p);
		if (p[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
		char c = s.charAt(p[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			p[0]++;
			skip(s, p);
			if (s.charAt(p[0]) == '}') { p[0]++; return m; }
			while (true) {
				skip(s, p);
				String k = str(s, p);
				skip(s, p);
				expect(s, p, ':');
				m.put(k, value(s, p));
				skip(s, p);
				if (s.charAt(p[0]) == ',') { p[0]++; continue; }
				expect(s, p, '}');
				return m;
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			p[0]++;
			skip(s, p);
			if (s.charAt(p[0]) == ']') { p[0]++; return l; }
			while (true) {
				l.add(value(s, p));
				skip(s, p);
				if (s.charAt(p[0]) == ',') { p[0]++; continue; }
				expect(s, p, ']');
				return l;
			}
		}
		if (c == '"') return str(s, p);
		for (String lit : new String[] {"true", "false", "null"}) {
			if (s.startsWith(lit, p[0])) {
				p[0] += lit.length();
				return lit.equals("null") ? null : Boolean.valueOf(lit);
			}
		}
		int start = p[0];
		while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
		if (start == p[0]) throw new IllegalArgumentException("bad value at " + start);
		return Double.valueOf(s.substring(start, p[0]));
	}

	private static void expect(String s, int[] p, char c) {
		if (p[0] >= s.length() || s.charAt(p[0]) != c) throw new IllegalArgumentException("expected " + c + " at " + p[0]);
		p[0]++;
	}

	private static String str(String s, int[] p) {
		expect(s, p, '"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = s.charAt(p[0]++);
			if (c == '"') return sb.toString();
			if (c != '\\') { sb.append(c); continue; }
			char e = s.charAt(p[0]++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u': sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; break;
			// Any other escaped character, for example \q, is kept as that character. JSON allows
			// only the listed escapes plus \", \\ and \/.
			default: sb.append(e);
			}
		}
	}
}
