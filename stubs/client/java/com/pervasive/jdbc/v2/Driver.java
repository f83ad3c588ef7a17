/*
 * Stand-in for PeachTree's JDBC driver (com.pervasive.jdbc.v2.Driver). PeachTree is a host program that cannot be
 * had here, so for a URL jdbc:pervasive://host:port/<db> this driver hands on to a local SQLite database,
 * peachtree-<db>.sqlite in the working directory, created on first connect from peachtree.sql beside this class (the PeachTree
 * tables the program reads, JrnlHdr, JrnlRow, LineItem, Customers and Address, with a few rows). The program's
 * own SQL runs on it unchanged. A connection needs a user name and the password "peachtree".
 */
package com.pervasive.jdbc.v2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {

    static final String PASSWORD = "peachtree";
    private static final Pattern URL = Pattern.compile("^jdbc:pervasive://[^/:]+(?::\\d+)?/([A-Za-z0-9_.-]+)$");

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            throw new SQLException("URL no valida: " + url, "08001");
        }
        String user = info == null ? null : info.getProperty("user");
        String password = info == null ? null : info.getProperty("password");
        if (user == null || user.trim().isEmpty() || !PASSWORD.equals(password)) {
            throw new SQLException("Acceso denegado para el usuario '" + user + "'", "28000");
        }
        Path file = Paths.get("peachtree-" + m.group(1) + ".sqlite");
        synchronized (Driver.class) {
            boolean fresh = !Files.exists(file);
            Connection con = DriverManager.getConnection("jdbc:sqlite:" + file);
            if (fresh) {
                try {
                    load(con);
                } catch (SQLException e) {
                    con.close();
                    try {
                        Files.deleteIfExists(file);
                    } catch (IOException ignored) {
                        // the next connect loads it again
                    }
                    throw e;
                }
            }
            return con;
        }
    }

    private static void load(Connection con) throws SQLException {
        String script;
        try (InputStream in = Driver.class.getResourceAsStream("peachtree.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("No se puede leer peachtree.sql", e);
        }
        try (Statement st = con.createStatement()) {
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.trim().isEmpty()) {
                    st.executeUpdate(sql);
                }
            }
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:pervasive:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 2;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
