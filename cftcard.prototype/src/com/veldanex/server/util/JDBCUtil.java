/*
 * Opens a new connection on every call, choosing driver and URL from workbench preferences. The
 * first connection to each database URL also runs schema.sql statement by statement. update,
 * insert and query bind positional parameters, close everything they open, and rethrow
 * SQLException as RuntimeException, so the services calling them handle no checked exceptions.
 */
package com.veldanex.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * 数据库访问：默认使用内嵌 HSQLDB 文件库(偏好 hsqldbPath)，JDBCCONFIG_DB_TYPE 为 MYSQL 时连接 MySQL/MariaDB。
 * 首次连接时创建表结构(schema.sql)。
 */
@SuppressWarnings("restriction")
public class JDBCUtil {
	/** 已创建表结构的数据库连接地址 */
	private static Set<String> schemaCreated = new HashSet<String>();

	private static IPreferenceStore getStore() {
		return WorkbenchPlugin.getDefault().getPreferenceStore();
	}

	private static boolean isMysql() {
		return "MYSQL".equals(getStore().getString("JDBCCONFIG_DB_TYPE"));
	}

	public static void loadJDBCDriver() throws ClassNotFoundException {
		// The driver is picked on every connection because the database-type preference is read
		// anew each time.
		Class.forName(isMysql() ? "org.mariadb.jdbc.Driver" : "org.hsqldb.jdbc.JDBCDriver");
	}

	public static Connection getConnection() throws SQLException {
		try {
			loadJDBCDriver();
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		IPreferenceStore store = getStore();
		Connection conn;
		if (isMysql()) {
			conn = DriverManager.getConnection(store.getString("JDBCCONFIG_URL"),
					store.getString("JDBCCONFIG_USER"), store.getString("JDBCCONFIG_PASSWORD"));
		} else {
			String hsqldbPath = store.getString("hsqldbPath");
			// 登录界面设置路径之前(启动时的预热连接)，用安装目录下的 cftdb/
			if (hsqldbPath.isEmpty()) {
				hsqldbPath = Platform.getInstallLocation().getURL().getPath() + "cftdb/";
			}
			// write_delay=false makes HSQLDB write each commit to disk at once.
			// sql.syntax_mys=true turns on its MySQL syntax mode, so the same SQL can run on
			// either database.
			conn = DriverManager.getConnection("jdbc:hsqldb:file:" + hsqldbPath
					+ "cftdb;hsqldb.write_delay=false;sql.syntax_mys=true", "SA", "");
		}
		// Runs on every connection, but createSchema returns at once for a URL it has already set
		// up.
		createSchema(conn);
		return conn;
	}

	/**
	 * synchronized so two threads connecting at the same time do not both run the script. The URL
	 * is marked only after every statement succeeds, so after a failure the next connection runs
	 * the whole script again.
	 */
	private static synchronized void createSchema(Connection conn) throws SQLException {
		String url = conn.getMetaData().getURL();
		if (schemaCreated.contains(url)) {
			return;
		}
		String schema;
		try (InputStream in = JDBCUtil.class.getResourceAsStream("/schema.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SQLException(e);
		}
		try (Statement st = conn.createStatement()) {
			// Splitting on every semicolon also cuts at a semicolon inside a literal or a comment.
			// Blank pieces, such as the one after the last semicolon, are skipped.
			for (String sql : schema.split(";")) {
				if (sql.trim().length() > 0) {
					st.execute(sql);
				}
			}
		}
		schemaCreated.add(url);
	}

	public static void executeSql(String sql) {
		try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private static void bind(PreparedStatement ps, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			// JDBC parameter indexes start at 1, so params[0] binds to the first question mark.
			ps.setObject(i + 1, params[i]);
		}
	}

	/**
	 * 执行带参数的更新语句
	 */
	public static void update(String sql, Object... params) {
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 执行带参数的插入语句，返回生成的主键
	 */
	public static Integer insert(String sql, Object... params) {
		try (Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			bind(ps, params);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				// Reads only the first generated key. If the driver returns none, getInt fails and
				// the caller receives a RuntimeException.
				keys.next();
				return keys.getInt(1);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 执行带参数的查询，每行是列名(大写)到值的映射
	 */
	public static List<Map<String, Object>> query(String sql, Object... params) {
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						// Labels are upper-cased so callers can look up ID or VERSION whatever
						// case the database reports. When two columns share a label, only the
						// later value is kept.
						row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
					}
					rows.add(row);
				}
			}
			// Every row is copied before the connection closes, so the list stays usable
			// afterwards.
			return rows;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
