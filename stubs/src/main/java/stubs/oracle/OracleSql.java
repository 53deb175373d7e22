// 替身：Oracle 数据库（H2 的 Oracle 模式之上），本文件把代码里的 Oracle SQL 改写成 H2 能执行的形式，并提供 H2 缺少的函数。
package stubs.oracle;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.Interval;

/**
 * SQL 改写与 Oracle 函数（H2 里以 CREATE ALIAS 注册，见 {@link #ALIASES}）
 */
public final class OracleSql {

	/** 连接时在当前 schema 下建立的函数别名 */
	static final String[] ALIASES = { "ORA_TRUNC:trunc", "ORA_ROWS:rows", "MONTHS_BETWEEN:monthsBetween", "TO_CLOB:toClob", "ORA_LOOP:connectByLoop" };

	private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");
	private static final Pattern GUID = Pattern.compile("\\bSYS_GUID\\s*\\(\\s*\\)", F);
	private static final Pattern TRUNC = Pattern.compile("\\bTRUNC\\s*\\(", F);
	// FROM t T START WITH 条件 CONNECT BY PRIOR T.ID = T.PID
	private static final Pattern TREE = Pattern.compile(
			"\\bFROM\\s+(\\w+)\\s+(\\w+)\\s+START\\s+WITH\\s+(.+?)\\s+CONNECT\\s+BY\\s+PRIOR\\s+(\\w+\\.\\w+)\\s*=\\s*(\\w+\\.\\w+)", F);
	// FROM dual CONNECT BY LEVEL|ROWNUM <= 表达式
	private static final Pattern ROWGEN = Pattern.compile("\\bFROM\\s+DUAL\\s+CONNECT\\s+BY\\s+(LEVEL|ROWNUM)\\s*<=", F);
	private static final Pattern LEVEL = Pattern.compile("\\bLEVEL\\b", F);
	// H2 会把派生表里的 (SELECT 表达式 别名 FROM DUAL) 内联成“表达式 AS 别名”再解析而报错，换成单行的 SYSTEM_RANGE
	private static final Pattern DUAL = Pattern.compile("\\bFROM\\s+DUAL\\b", F);
	// 不带括号的 IN：IN 2、IN ?、IN ?, ?
	private static final String ITEM = "(?:\\?|\u0001\\d+\u0001|-?\\d+(?:\\.\\d+)?)";
	private static final Pattern BARE_IN = Pattern.compile("\\bIN\\s+(" + ITEM + "(?:\\s*,\\s*" + ITEM + ")*)", F);
	private static final Pattern INTERVAL_DAYS = Pattern.compile("-?\\d+");
	// SYSDATE - ?：参数类型 H2 推不出，按 Oracle 当数值
	private static final Pattern SYSDATE_PARAM = Pattern.compile("\\bSYSDATE\\s*([-+])\\s*\\?", F);
	private static final Pattern MASKED = Pattern.compile("\u0001(\\d+)\u0001");
	private static final Pattern TO_CHAR = Pattern.compile("\\bTO_CHAR\\s*\\(", F);
	// 数据字典视图：当前 schema 的 INFORMATION_SCHEMA
	private static final Pattern[] DICTIONARY = { Pattern.compile("\\bUSER_TAB_COLUMNS\\b", F), Pattern.compile("\\bUSER_TABLES\\b", F),
			Pattern.compile("\\bUSER_TAB_COMMENTS\\b", F) };
	private static final String[] DICTIONARY_SQL = {
		"(SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA)",
		"(SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_TYPE = 'BASE TABLE')",
		"(SELECT TABLE_NAME, CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END TABLE_TYPE, REMARKS COMMENTS"
				+ " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_TYPE IN ('BASE TABLE', 'VIEW'))" };

	private OracleSql() {
	}

	/**
	 * 把一条 Oracle SQL 改写成 H2（Oracle 模式）可执行的 SQL；字符串常量不动
	 */
	public static String translate(String sql) {
		if (sql == null) {
			return null;
		}
		// 先把字符串常量换成占位符
		List<String> literals = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		Matcher m = LITERAL.matcher(sql);
		while (m.find()) {
			m.appendReplacement(sb, "\u0001" + literals.size() + "\u0001");
			literals.add(m.group());
		}
		String s = m.appendTail(sb).toString();

		s = GUID.matcher(s).replaceAll("UPPER(RAWTOHEX(SYS_GUID()))");
		s = TRUNC.matcher(s).replaceAll("ORA_TRUNC(");
		s = tree(s);
		s = rowGenerator(s);
		s = DUAL.matcher(s).replaceAll("FROM SYSTEM_RANGE(1, 1)");
		s = SYSDATE_PARAM.matcher(s).replaceAll("SYSDATE $1 CAST(? AS NUMBER)");
		s = BARE_IN.matcher(s).replaceAll("IN ($1)");
		s = dayOfYear(s, literals);
		for (int i = 0; i < DICTIONARY.length; i++) {
			s = DICTIONARY[i].matcher(s).replaceAll(Matcher.quoteReplacement(DICTIONARY_SQL[i]));
		}

		sb = new StringBuffer();
		m = MASKED.matcher(s);
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
		}
		return m.appendTail(sb).toString();
	}

	/** TO_CHAR(date, 'ddd')：H2 不补零，Oracle 为三位 */
	private static String dayOfYear(String s, List<String> literals) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (Matcher m = TO_CHAR.matcher(s); m.find(from);) {
			int end = m.end();
			for (int depth = 0; end < s.length() && !(s.charAt(end) == ')' && depth == 0); end++) {
				depth += s.charAt(end) == '(' ? 1 : s.charAt(end) == ')' ? -1 : 0;
			}
			Matcher fmt = Pattern.compile(",\\s*\u0001(\\d+)\u0001\\s*$").matcher(s.substring(m.end(), end));
			boolean ddd = fmt.find() && literals.get(Integer.parseInt(fmt.group(1))).equalsIgnoreCase("'ddd'");
			sb.append(s, from, m.start()).append(ddd ? "LPAD(" : "").append(s, m.start(), Math.min(end + 1, s.length()))
					.append(ddd ? ", 3, '0')" : "");
			from = Math.min(end + 1, s.length());
		}
		return sb.append(s.substring(from)).toString();
	}

	/**
	 * 层次查询改成递归 CTE：沿 PRIOR 一侧的列（主键）找出整棵子树，再按它过滤原表。P 是自根而下的路径，
	 * 子行已在路径上（数据成环）时同 Oracle 报 ORA-01436
	 */
	private static String tree(String s) {
		Matcher m = TREE.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String table = m.group(1), alias = m.group(2), prior = m.group(4), child = m.group(5);
			String r = "FROM " + table + " " + alias + " WHERE " + prior + " IN (WITH RECURSIVE ORA_TREE_(K, P) AS (SELECT " + prior
					+ ", ARRAY[" + prior + "] FROM " + table + " " + alias + " WHERE " + m.group(3) + " UNION SELECT " + prior
					+ ", ORA_TREE_.P || ARRAY[" + prior + "] FROM " + table + " " + alias + " JOIN ORA_TREE_ ON " + child
					+ " = ORA_TREE_.K WHERE ORA_LOOP(ARRAY_CONTAINS(ORA_TREE_.P, " + prior + "))) SELECT K FROM ORA_TREE_)";
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		return m.appendTail(sb).toString();
	}

	/** FROM dual CONNECT BY LEVEL/ROWNUM <= n 改成 SYSTEM_RANGE(1, n)，LEVEL 即其列 X（ROWNUM 照旧可用） */
	private static String rowGenerator(String s) {
		Matcher m = ROWGEN.matcher(s);
		if (!m.find()) {
			return s;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		do {
			// 表达式到本层的右括号（或语句末尾）为止
			int end = m.end(), depth = 0;
			for (; end < s.length(); end++) {
				char c = s.charAt(end);
				if (c == '(') {
					depth++;
				} else if (c == ')' && depth-- == 0) {
					break;
				}
			}
			sb.append(s, from, m.start()).append("FROM SYSTEM_RANGE(1, ORA_ROWS(").append(s, m.end(), end).append(")) ");
			from = end;
		} while (m.find(from));
		sb.append(s.substring(from));
		// X 是 BIGINT，H2 不能拿它做日期加减，转成 NUMBER
		return LEVEL.matcher(sb).replaceAll("CAST(X AS NUMBER)");
	}

	// ---- 以下为注册到 H2 的函数 ----

	/** TRUNC(date) */
	public static Timestamp trunc(Timestamp d) {
		return trunc(d, "DD");
	}

	/** TRUNC(date, fmt)：代码用到 dd、d（周日为一周之首，同 TO_CHAR 'd'）、mm、q、yyyy */
	public static Timestamp trunc(Timestamp d, String fmt) {
		if (d == null || fmt == null) {
			return null;
		}
		LocalDate t = d.toLocalDateTime().toLocalDate();
		String f = fmt.trim().toUpperCase();
		if (f.equals("D") || f.equals("DY") || f.equals("DAY")) {
			t = t.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
		} else if (f.equals("MM") || f.equals("MON") || f.equals("MONTH")) {
			t = t.withDayOfMonth(1);
		} else if (f.equals("Q")) {
			t = t.withDayOfMonth(1).withMonth((t.getMonthValue() - 1) / 3 * 3 + 1);
		} else if (f.matches("S?Y+|S?YEAR")) {
			t = t.withDayOfYear(1);
		} else if (!(f.equals("DD") || f.equals("DDD") || f.equals("J"))) {
			throw new IllegalArgumentException("ORA-01899: bad precision specifier " + fmt);
		}
		return Timestamp.valueOf(t.atStartOfDay());
	}

	/** CONNECT BY ... <= n 生成的行数：同 Oracle，至少一行；n 可以是日期相减（H2 的 INTERVAL，以文本传入） */
	public static long rows(String n) {
		if (n == null) {
			return 1;
		}
		Matcher m = INTERVAL_DAYS.matcher(n);
		BigDecimal v = n.startsWith("INTERVAL") ? (m.find() ? new BigDecimal(m.group()) : BigDecimal.ZERO) : new BigDecimal(n.trim());
		return Math.max(1, v.setScale(0, RoundingMode.FLOOR).longValue());
	}

	/** MONTHS_BETWEEN：同日或同为月末取整月，否则按每月 31 天计小数 */
	public static BigDecimal monthsBetween(Timestamp a, Timestamp b) {
		if (a == null || b == null) {
			return null;
		}
		LocalDateTime x = a.toLocalDateTime(), y = b.toLocalDateTime();
		long months = (x.getYear() - y.getYear()) * 12L + x.getMonthValue() - y.getMonthValue();
		boolean lastX = x.getDayOfMonth() == x.toLocalDate().lengthOfMonth();
		boolean lastY = y.getDayOfMonth() == y.toLocalDate().lengthOfMonth();
		if (x.getDayOfMonth() == y.getDayOfMonth() || lastX && lastY) {
			return BigDecimal.valueOf(months);
		}
		long secs = (x.getDayOfMonth() - y.getDayOfMonth()) * 86400L + x.toLocalTime().toSecondOfDay() - y.toLocalTime().toSecondOfDay();
		return plain(BigDecimal.valueOf(months).add(BigDecimal.valueOf(secs).divide(BigDecimal.valueOf(31 * 86400L), MathContext.DECIMAL128)));
	}

	/** 层次查询里子行已在路径上：ORA-01436 */
	public static boolean connectByLoop(boolean loop) throws SQLException {
		if (loop) {
			throw new SQLException("ORA-01436: CONNECT BY loop in user data", "72000", 1436);
		}
		return true;
	}

	public static String toClob(String s) {
		return s;
	}

	/** RAW 转 VARCHAR2 的十六进制文本（大写） */
	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	/** Oracle 的数值：整数、小数都成 BigDecimal，日期相减（H2 的 INTERVAL）成天数 */
	static BigDecimal number(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof BigDecimal) {
			return plain((BigDecimal) o);
		}
		if (o instanceof Interval) {
			Interval i = (Interval) o;
			BigDecimal secs = BigDecimal.valueOf(((i.getDays() * 24 + i.getHours()) * 60 + i.getMinutes()) * 60 + i.getSeconds())
					.add(BigDecimal.valueOf(i.getNanosOfSecond(), 9));
			return plain(secs.divide(BigDecimal.valueOf(86400), MathContext.DECIMAL128));
		}
		if (o instanceof Double || o instanceof Float) {
			return BigDecimal.valueOf(((Number) o).doubleValue());
		}
		return new BigDecimal(o.toString());
	}

	private static BigDecimal plain(BigDecimal v) {
		v = v.stripTrailingZeros();
		return v.scale() < 0 ? v.setScale(0) : v;
	}
}
