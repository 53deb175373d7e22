// 替身：Oracle 数据库（H2 的 Oracle 模式之上），本文件是 JDBC 对象的代理：改写 SQL，按 Oracle 的样子交回结果和错误。
package stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.Interval;

/**
 * Connection / Statement / PreparedStatement / CallableStatement / ResultSet / ResultSetMetaData 的代理：
 * 带 SQL 的调用先经 {@link OracleSql#translate} 改写；数值结果一律 BigDecimal（元数据报 NUMERIC），
 * 日期相减得天数；H2 的“值太长”改成 ORA-12899 的消息，层次查询成环报 ORA-01436
 */
final class OracleJdbc implements InvocationHandler {

	private static final Set<String> SQL_METHODS = new HashSet<String>(Arrays.asList("execute", "executeQuery", "executeUpdate",
			"executeLargeUpdate", "addBatch", "prepareStatement", "prepareCall", "nativeSQL"));
	private static final List<Class<?>> WRAPPED = Arrays.<Class<?>> asList(Statement.class, PreparedStatement.class,
			CallableStatement.class, ResultSet.class, ResultSetMetaData.class);
	private static final Set<String> NUMBER_GETTERS = new HashSet<String>(Arrays.asList("getBigDecimal", "getInt", "getLong",
			"getDouble", "getFloat", "getShort", "getByte"));
	private static final Set<Integer> NUMBER_TYPES = new HashSet<Integer>(Arrays.asList(Types.TINYINT, Types.SMALLINT,
			Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC, Types.REAL, Types.FLOAT, Types.DOUBLE));
	/** H2：Value too long for column "NAME CHARACTER VARYING(50)": "'...' (60)" */
	private static final Pattern TOO_LONG = Pattern.compile("column \"(\\S+) [^\"]*?\\((\\d+)\\)[^\"]*\": .*\\((\\d+)\\)\"", Pattern.DOTALL);
	private static final Pattern DML_TABLE = Pattern.compile("^\\s*(?:INSERT\\s+INTO|UPDATE)\\s+(?:\\w+\\.)?(\\w+)", Pattern.CASE_INSENSITIVE);

	private final Object target;
	private final String schema;
	private String sql;

	private OracleJdbc(Object target, String schema, String sql) {
		this.target = target;
		this.schema = schema;
		this.sql = sql;
	}

	@SuppressWarnings("unchecked")
	static <T> T wrap(Object target, Class<T> type, String schema, String sql) {
		return (T) Proxy.newProxyInstance(OracleJdbc.class.getClassLoader(), new Class<?>[] { type },
				new OracleJdbc(target, schema, sql));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("equals")) {
			return proxy == args[0];
		}
		if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		}
		if (name.equals("setBytes") && args[0] instanceof Integer && args[1] != null) {
			// Oracle 把 RAW 存进 VARCHAR2 时转成十六进制文本（如 Hibernate 按字节绑定的 UUID）
			PreparedStatement ps = (PreparedStatement) target;
			int type = ps.getParameterMetaData().getParameterType((Integer) args[0]);
			if (type == Types.VARCHAR || type == Types.CHAR || type == Types.NVARCHAR || type == Types.NCHAR) {
				ps.setString((Integer) args[0], OracleSql.hex((byte[]) args[1]));
				return null;
			}
		}
		String statementSql = sql;
		if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(name)) {
			statementSql = (String) args[0];
			if (target instanceof Statement) {
				sql = statementSql;
			}
			args[0] = OracleSql.translate(statementSql);
		}
		if (target instanceof ResultSet && NUMBER_GETTERS.contains(name) && args.length == 1) {
			// 日期相减的列（H2 的 INTERVAL）按天数取
			ResultSet rs = (ResultSet) target;
			Object value = args[0] instanceof String ? rs.getObject((String) args[0]) : rs.getObject((Integer) args[0]);
			if (value instanceof Interval) {
				return convert(OracleSql.number(value), method.getReturnType());
			}
		}
		Object result;
		try {
			result = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof SQLException ? oracleError((SQLException) cause, statementSql) : cause;
		}
		if (target instanceof ResultSet && name.equals("getObject") && args.length == 1
				&& (result instanceof Number || result instanceof Interval)) {
			return OracleSql.number(result);
		}
		if (target instanceof ResultSet && name.equals("getString") && result != null) {
			// 数值按 Oracle 的写法成文本（不用指数形式）
			ResultSet rs = (ResultSet) target;
			Object value = args[0] instanceof String ? rs.getObject((String) args[0]) : rs.getObject((Integer) args[0]);
			if (value instanceof Number) {
				return OracleSql.number(value).toPlainString();
			}
		}
		if (target instanceof ResultSetMetaData && (name.equals("getColumnType") || name.equals("getColumnClassName")
				|| name.equals("getColumnTypeName"))) {
			return columnType((ResultSetMetaData) target, (Integer) args[0], name, result);
		}
		Class<?> type = method.getReturnType();
		if (result != null && WRAPPED.contains(type)) {
			return wrap(result, type, schema, statementSql);
		}
		return result;
	}

	/** 数值列报 NUMBER / NUMERIC / BigDecimal，无类型的 ''（NULL）报 VARCHAR2 */
	private static Object columnType(ResultSetMetaData md, int column, String name, Object result) throws SQLException {
		int type = md.getColumnType(column);
		boolean number = NUMBER_TYPES.contains(type) || md.getColumnTypeName(column).startsWith("INTERVAL")
				|| md.getColumnTypeName(column).startsWith("DECFLOAT");
		if (!number && type != Types.NULL) {
			return result;
		}
		if (name.equals("getColumnType")) {
			return number ? Types.NUMERIC : Types.VARCHAR;
		}
		if (name.equals("getColumnClassName")) {
			return number ? BigDecimal.class.getName() : String.class.getName();
		}
		return number ? "NUMBER" : "VARCHAR2";
	}

	private static Object convert(BigDecimal v, Class<?> type) {
		if (type == int.class) {
			return v.intValue();
		} else if (type == long.class) {
			return v.longValue();
		} else if (type == double.class) {
			return v.doubleValue();
		} else if (type == float.class) {
			return v.floatValue();
		} else if (type == short.class) {
			return v.shortValue();
		} else if (type == byte.class) {
			return v.byteValue();
		}
		return v;
	}

	/** H2 的 22001（值太长）改成 Oracle 的 ORA-12899 消息，代码从中取列名；ORA_LOOP 抛出的 ORA-01436 去掉 H2 附加的语句原样交回 */
	private SQLException oracleError(SQLException e, String statementSql) {
		if (e.getErrorCode() == 1436 && e.getCause() instanceof SQLException) {
			return (SQLException) e.getCause();
		}
		Matcher m = TOO_LONG.matcher(String.valueOf(e.getMessage()));
		if (e.getErrorCode() != 22001 || !m.find()) {
			// Every other H2 error passes through with H2's own code and message, whereas the
			// Oracle driver would report an ORA code.
			return e;
		}
		Matcher t = DML_TABLE.matcher(statementSql == null ? "" : statementSql);
		// For a statement other than INSERT or UPDATE (a MERGE, for example), this stub gives the
		// table as "?", whereas Oracle's ORA-12899 message names the real table.
		String table = t.find() ? t.group(1).toUpperCase() : "?";
		String message = "ORA-12899: 列 \"" + schema + "\".\"" + table + "\".\"" + m.group(1) + "\" 的值太大 (实际值: " + m.group(3)
				+ ", 最大值: " + m.group(2) + ")";
		SQLException oracle = new SQLException(message, "22001", 12899);
		oracle.initCause(e);
		return oracle;
	}
}
