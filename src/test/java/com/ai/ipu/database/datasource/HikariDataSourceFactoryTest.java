/*
 * Checks the pools HikariDataSourceFactory builds, both through a full MyBatis run on the example
 * config and by calling the factory directly with hand-made properties. runExample and configure
 * each return a pool whose settings the tests then assert; runExample also logs in and runs a
 * query, so a bad URL or password fails the test.
 */
package com.ai.ipu.database.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaxxer.hikari.HikariDataSource;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.Test;

/**
 * Runs the factory as MyBatis does, on H2 in memory.
 */
public class HikariDataSourceFactoryTest {

    /** A query mapped by MyBatis. */
    public interface Query {
        @Select("SELECT CURRENT_USER")
        String user();
    }

    /** Runs the query in a session on the example's config, then closes the pool. */
    private static HikariDataSource runExample() throws Exception {
        SqlSessionFactory factory;
        try (Reader reader = new FileReader("example/mybatis-config.xml")) {
            factory = new SqlSessionFactoryBuilder().build(reader);
        }
        factory.getConfiguration().addMapper(Query.class);
        // The pool is closed when this block ends, so callers get it back only to read its
        // settings.
        try (HikariDataSource pool = (HikariDataSource) factory.getConfiguration().getEnvironment().getDataSource();
                SqlSession session = factory.openSession()) {
            // H2 reports user names in upper case.
            assertEquals("SA", session.getMapper(Query.class).user());
            return pool;
        }
    }

    /** Hands the settings to the factory as MyBatis does. */
    private static HikariDataSource configure(String... settings) {
        Properties properties = new Properties();
        // Settings come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        HikariDataSourceFactory factory = new HikariDataSourceFactory();
        // Properties are set before getDataSource, the order MyBatis follows for a
        // DataSourceFactory.
        factory.setProperties(properties);
        return (HikariDataSource) factory.getDataSource();
    }

    @Test
    public void buildsThePoolFromDbcpSettings() throws Exception {
        HikariDataSource pool = runExample();
        assertEquals("SELECT 1", pool.getConnectionTestQuery());
        assertEquals(10, pool.getMinimumIdle());
        assertEquals(20, pool.getMaximumPoolSize());
        assertFalse(pool.isAutoCommit());
        assertEquals(9, pool.getDataSourceProperties().size());
        assertEquals("100", pool.getDataSourceProperties().get("prepStmtCacheSize"));
    }

    @Test
    public void logsInWithTheDecryptedPassword() throws Exception {
        // The database exists first with its password, so the pool's login is checked.
        try (Connection owner = DriverManager.getConnection("jdbc:h2:mem:example", "sa", "PASSWORD")) {
            // The owner connection keeps the in-memory database open, so the pool logs in to that
            // same database and a wrong password makes the run fail.
            runExample();
        }
    }

    @Test
    public void defaultsMissingAndEmptySettingsUnlessConfigured() {
        // An empty validationQuery gives no test query and an empty autoCommit gives false, while
        // the password is expected to stay as written.
        HikariDataSource pool = configure("password", "plain", "validationQuery", "", "autoCommit", "");
        assertNull(pool.getConnectionTestQuery());
        assertEquals(10, pool.getMinimumIdle());
        // With no sizes set, both pool sizes are expected to be 10.
        assertEquals(10, pool.getMaximumPoolSize());
        assertFalse(pool.isAutoCommit());
        assertEquals("plain", pool.getPassword());
        // Expected as Boolean true, not the string "true".
        assertEquals(true, pool.getDataSourceProperties().get("cachePrepStmts"));
        assertTrue(configure("autoCommit", "true").isAutoCommit());
    }

}
