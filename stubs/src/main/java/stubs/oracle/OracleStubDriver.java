// 替身：Oracle 数据库（H2 的 Oracle 模式之上），本文件是其 JDBC 驱动：jdbc:oraclestub:<H2 URL 的其余部分>[;SCRIPTS=a.sql,b.sql]。
package stubs.oracle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * 以 MODE=Oracle 打开 H2，当前 schema 设为用户名（没有则建），在该 schema 下注册 {@link OracleSql} 的函数；
 * 该 schema 还没有表时，依次执行 SCRIPTS 列出的 classpath 脚本（行末的 ; 分句，-- 开头的行跳过），经改写层执行
 */
public class OracleStubDriver implements Driver {

	private static final String PREFIX = "jdbc:oraclestub:";

	private final Driver h2 = new org.h2.Driver();

	static {
		try {
			DriverManager.registerDriver(new OracleStubDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		StringBuilder h2Url = new StringBuilder("jdbc:h2:");
		String scripts = null;
		boolean mode = false, nulls = false;
		for (String part : url.substring(PREFIX.length()).split(";")) {
			String key = part.indexOf('=') < 0 ? "" : part.substring(0, part.indexOf('=')).trim().toUpperCase();
			if (part.trim().isEmpty()) {
				continue;
			}
			if (key.equals("SCRIPTS")) {
				scripts = part.substring(part.indexOf('=') + 1);
				continue;
			}
			mode |= key.equals("MODE");
			nulls |= key.equals("DEFAULT_NULL_ORDERING");
			h2Url.append(h2Url.length() > 8 ? ";" : "").append(part);
		}
		h2Url.append(mode ? "" : ";MODE=Oracle").append(nulls ? "" : ";DEFAULT_NULL_ORDERING=HIGH");
		Connection raw = h2.connect(h2Url.toString(), info);
		String user = info == null ? "" : info.getProperty("user", "").trim().toUpperCase();
		Connection conn = OracleJdbc.wrap(raw, Connection.class, user, null);
		// With no user name, schema setup and function registration are skipped, whereas an Oracle
		// login always works in that user's own schema.
		if (!user.isEmpty()) {
			try {
				init(raw, conn, user, scripts);
			} catch (SQLException e) {
				raw.close();
				throw e;
			}
		}
		return conn;
	}

	/** 建 schema、注册函数；schema 里还没有表时执行脚本，失败则删掉该 schema */
	private static synchronized void init(Connection raw, Connection conn, String user, String scripts) throws SQLException {
		if (count(raw, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?", user) == 0) {
			// The schema is created on first connect, whereas a real Oracle database refuses a
			// login for a user that does not exist.
			execute(raw, "CREATE SCHEMA \"" + user + "\"");
		}
		raw.setSchema(user);
		for (String alias : OracleSql.ALIASES) {
			String[] a = alias.split(":");
			execute(raw, "CREATE ALIAS IF NOT EXISTS " + a[0] + " FOR '" + OracleSql.class.getName() + "." + a[1] + "'");
		}
		if (scripts == null || count(raw, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?"
				+ " AND TABLE_TYPE = 'BASE TABLE'", user) > 0) {
			return;
		}
		try {
			for (String script : scripts.split(",")) {
				runScript(conn, script.trim());
			}
		} catch (SQLException e) {
			// 脚本没跑完：删掉这个 schema，改好脚本后再启动会重建
			raw.setSchema("PUBLIC");
			execute(raw, "DROP SCHEMA \"" + user + "\" CASCADE");
			throw e;
		}
	}

	private static void runScript(Connection conn, String resource) throws SQLException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream in = loader == null ? null : loader.getResourceAsStream(resource);
		if (in == null) {
			in = OracleStubDriver.class.getClassLoader().getResourceAsStream(resource);
		}
		if (in == null) {
			throw new SQLException("脚本不存在：" + resource);
		}
		StringBuilder sb = new StringBuilder();
		String sql = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8")); Statement st = conn.createStatement()) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.replace("\uFEFF", "");
				if (line.trim().startsWith("--")) {
					continue;
				}
				sb.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					sql = sb.toString().trim();
					sql = sql.substring(0, sql.length() - 1).trim();
					if (!sql.isEmpty()) {
						st.execute(sql);
					}
					sb.setLength(0);
				}
			}
			sql = sb.toString().trim();
			if (!sql.isEmpty()) {
				st.execute(sql);
			}
		} catch (IOException e) {
			throw new SQLException("脚本读取失败：" + resource, e);
		} catch (SQLException e) {
			throw new SQLException(resource + " 执行失败：" + e.getMessage() + "\n" + sql, e.getSQLState(), e.getErrorCode(), e);
		}
	}

	private static int count(Connection c, String sql, String arg) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, arg);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static void execute(Connection c, String sql) throws SQLException {
		try (Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		// A fixed 1.0 is reported, unlike the Oracle driver, whose major and minor versions give
		// its own release.
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		// This stub returns false, whereas the Oracle driver reports itself as JDBC compliant.
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
