/*
 * Creates a uniquely named H2 in-memory database, runs the schema and then the given statements on
 * one connection, and returns a DataSource for it.
 */
package com.belnoren.security;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * A fresh H2 database in memory, loaded with the shipped schema and the given statements.
 */
public final class TestDatabase {

	/**
	 * Numbers each database, so every call gets a new one, even from parallel threads.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger();

	private TestDatabase() {
	}

	public static DataSource create(String... statements) throws Exception {
		DriverManagerDataSource dataSource = new DriverManagerDataSource(
				"jdbc:h2:mem:security" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE", "sa", "");
		ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
		populator.addScript(new ClassPathResource("security-schema.sql"));
		StringBuilder sql = new StringBuilder();
		for (String statement : statements) {
			// Statements are passed without their terminating semicolon.
			sql.append(statement).append(";\n");
		}
		populator.addScript(new ByteArrayResource(sql.toString().getBytes("UTF-8")));
		Connection connection = dataSource.getConnection();
		try {
			populator.populate(connection);
		} finally {
			connection.close();
		}
		return dataSource;
	}
}
