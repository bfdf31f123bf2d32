/*
 * Configures a HikariCP pool through a MyBatis unpooled data source factory. setProperties renames
 * pool settings written in other pools' terms (minIdle, maxActive, validationQuery) to Hikari's
 * names, drops settings Hikari has no setter for, and fills in driver caching defaults. It also
 * decrypts a DES-encrypted password with a key given alongside it. The remaining properties then
 * go to the base class, which applies each one through a setter on the pool.
 */
package com.ai.ipu.database.datasource;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSourceFactory;

public class HikariDataSourceFactory extends UnpooledDataSourceFactory {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(HikariDataSourceFactory.class);

    /**
     * Replaces the base class's data source with a Hikari pool, so the setters applied in
     * setProperties configure that pool.
     */
    public HikariDataSourceFactory() {
        this.dataSource = new HikariDataSource();
    }

    @Override
    public void setProperties(Properties properties) {
        // Keys are collected here and removed after the loop, because removing from a Properties
        // object while iterating its keySet throws ConcurrentModificationException.
        List<String> removeProperties = new ArrayList<>();
        String encryptedPasswd = null;
        String decryptedKey = null;
        String userName = null;
        String propertyName;
        for (Object key : properties.keySet()) {
            propertyName = (String) key;
            if (propertyName.equals("username")) {
                userName = properties.getProperty(propertyName);
            } else if (propertyName.equals("encryptedPasswd")) {
                encryptedPasswd = properties.getProperty(propertyName);
                removeProperties.add(propertyName);
            } else if (propertyName.equals("decryptedKey")) {
                decryptedKey = properties.getProperty(propertyName);
                removeProperties.add(propertyName);
            }
        }
        for (int i = 0; i < removeProperties.size(); i++) {
            properties.remove(removeProperties.get(i));
        }
        // maxWait and initialSize have no Hikari setter, so they are dropped; an unknown key would
        // make the base class reject the configuration.
        properties.remove("maxWait");
        String validationQueryValue = (String) properties.remove("validationQuery");
        if (!StringUtil.isEmpty(validationQueryValue)) {
            properties.put("connectionTestQuery", validationQueryValue);
        }
        properties.remove("initialSize");
        // minIdle=5 becomes minimumIdle=5; a missing or empty value gives 10. maxActive maps to
        // maximumPoolSize the same way.
        String minIdleValue = (String) properties.remove("minIdle");
        if (StringUtil.isEmpty(minIdleValue)) {
            minIdleValue = "10";
        }
        properties.put("minimumIdle", minIdleValue);
        String maxActiveValue = (String) properties.remove("maxActive");
        if (StringUtil.isEmpty(maxActiveValue)) {
            maxActiveValue = "10";
        }
        properties.put("maximumPoolSize", maxActiveValue);
        // Each driver default is added only when the key is absent, so a configured value always
        // wins; these entries are forwarded to the driver by the prefix loop below.
        if (properties.get("dataSource.cachePrepStmts") == null) {
            properties.put("dataSource.cachePrepStmts", true);
        }
        if (properties.get("dataSource.cacheResultSetMetadata") == null) {
            properties.put("dataSource.cacheResultSetMetadata", true);
        }
        if (properties.get("dataSource.cacheServerConfiguration") == null) {
            properties.put("dataSource.cacheServerConfiguration", true);
        }
        if (properties.get("dataSource.elideSetAutoCommits") == null) {
            properties.put("dataSource.elideSetAutoCommits", true);
        }
        if (properties.get("dataSource.maintainTimeStats") == null) {
            properties.put("dataSource.maintainTimeStats", false);
        }
        if (properties.get("dataSource.prepStmtCacheSize") == null) {
            properties.put("dataSource.prepStmtCacheSize", "250");
        }
        if (properties.get("dataSource.prepStmtCacheSqlLimit") == null) {
            properties.put("dataSource.prepStmtCacheSqlLimit", "2048");
        }
        if (properties.get("dataSource.rewriteBatchedStatements") == null) {
            properties.put("dataSource.rewriteBatchedStatements", true);
        }
        if (properties.get("dataSource.useLocalSessionState") == null) {
            properties.put("dataSource.useLocalSessionState", true);
        }
        // Validation and eviction settings from other pools are discarded for the same reason as
        // maxWait.
        properties.remove("testOnBorrow");
        properties.remove("testOnReturn");
        properties.remove("testWhileIdle");
        properties.remove("minEvictableIdleTimeMillis");
        properties.remove("timeBetweenEvictionRunsMillis");
        // The password is overwritten only when decryption yields non-empty text; otherwise any
        // plain password property stays.
        String passwd = DES.decryptString(encryptedPasswd, decryptedKey);
        if (!StringUtil.isEmpty(passwd)) {
            properties.put("password", passwd);
        }
        // A missing or empty autoCommit defaults to false.
        if (StringUtil.isEmpty(properties.getProperty("autoCommit"))) {
            properties.put("autoCommit", "false");
        }
        // The base class accepts only setters of HikariDataSource, so driver settings go to the
        // pool as data source properties, without their prefix.
        for (Object key : properties.keySet().toArray()) {
            // Iterating a copied key array lets matching keys be removed inside the loop.
            propertyName = (String) key;
            // 11 is the length of "dataSource.", so "dataSource.prepStmtCacheSize" is passed on as
            // "prepStmtCacheSize".
            if (propertyName.startsWith("dataSource.")) {
                ((HikariDataSource) dataSource).addDataSourceProperty(propertyName.substring(11),
                        properties.remove(key));
            }
        }
        // By this point only keys that match pool setters should remain.
        super.setProperties(properties);
    }

}
