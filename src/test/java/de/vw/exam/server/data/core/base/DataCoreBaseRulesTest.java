/*
 * Covers the small database helpers that the queries build on. These cover telling Oracle from
 * PostgreSQL, choosing the SQL text for a database kind, cutting and padding IN lists, and running
 * JDBC batches once they are full. The batch test records calls on two PreparedStatement proxies
 * to check their order.
 */
package de.vw.exam.server.data.core.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The database helpers the repair functions, the search and the versioning queries rest on: kind of
 * database, the SQL text per kind, IN list shaping and JDBC batching.
 */
class DataCoreBaseRulesTest {

	@Test
	void databaseKindAndItsSqlText() {
		// The kind is found from a JDBC URL, and a bare product name in any case works as well.
		assertEquals(DatabaseKind.POSTGRESQL, DatabaseKindUtil.getDbKindOfUrl("jdbc:postgresql://h:5432/db?currentSchema=x"));
		assertEquals(DatabaseKind.POSTGRESQL, DatabaseKindUtil.getDbKindOfUrl("PostgreSQL"));
		assertEquals(DatabaseKind.ORACLE, DatabaseKindUtil.getDbKindOfUrl("jdbc:oracle:thin:@h:1521:x"));
		// A URL for a database other than Oracle or PostgreSQL is rejected.
		assertThrows(IllegalArgumentException.class, () -> DatabaseKindUtil.getDbKindOfUrl("jdbc:h2:mem:x"));
		assertEquals(DatabaseKind.POSTGRESQL, DatabaseKindUtil.getDbKind("EXAM"));

		// One query name with a separate text per kind; get picks the text by kind.
		DbSql sql = new DbSql("q", new Sql4Db("select 1 from dual", DatabaseKind.ORACLE), new Sql4Db("select 1",
				DatabaseKind.POSTGRESQL));
		assertEquals("select 1", sql.get(DatabaseKind.POSTGRESQL));
		assertEquals("select 1 from dual", sql.get(DatabaseKind.ORACLE));
		// A single Sql4Db may serve several kinds.
		assertEquals("both", new DbSql("b", new Sql4Db("both", DatabaseKind.ORACLE, DatabaseKind.POSTGRESQL))
				.get(DatabaseKind.POSTGRESQL));
		// Asking for a kind that has no text throws, and the message names the query so it can be
		// found.
		IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
				() -> new DbSql("oracleOnly", new Sql4Db("x", DatabaseKind.ORACLE)).get(DatabaseKind.POSTGRESQL));
		assertTrue(missing.getMessage().contains("oracleOnly"), missing.getMessage());
	}

	@Test
	void inListsArePartitionedAndPadded() {
		// Chunks of 2 in order, the last one shorter; an empty list gives no chunks.
		assertEquals(List.of(List.of(1, 2), List.of(3, 4), List.of(5)), QueryUtil.partition(List.of(1, 2, 3, 4, 5), 2));
		assertTrue(QueryUtil.partition(List.of(), 10).isEmpty());

		int[] sizes = { 1, 4, 16 };
		// Pads the list up to the next size in sizes by repeating its last element: 2 elements
		// reach 4 as 1, 2, 2, 2.
		assertEquals(List.of(1, 2, 2, 2), QueryUtil.enlarge(List.of(1, 2), sizes));
		// 5 elements go past 4 and are padded up to 16.
		assertEquals(16, QueryUtil.enlarge(List.of(1, 2, 3, 4, 5), sizes).size());
		// 17 is more than the largest size, so the list stays at 17.
		assertEquals(17, QueryUtil.enlarge(new ArrayList<>(Arrays.asList(new Integer[17])), sizes).size());
		// An empty list has no last element and stays empty.
		assertTrue(QueryUtil.enlarge(List.of(), sizes).isEmpty());

		// Integers are widened to Long and nulls kept in place.
		assertEquals(Arrays.asList(1L, null, 3L), QueryUtil.asListOfLong(Arrays.asList(1, null, 3L)));
		// Joins the numeric values of the kinds, comma separated.
		assertEquals(ElementKind.PACKAGE_VALUE + "," + ElementKind.INTERFACE_VALUE,
				QueryUtil.toValuesString(List.of(ElementKind.PACKAGE, ElementKind.INTERFACE)));
	}

	@Test
	void batchesAreExecutedWhenFull() throws Exception {
		List<String> calls = new ArrayList<>();
		PreparedStatement a = statement("a", calls);
		PreparedStatement b = statement("b", calls);
		int count = 0;
		for (int i = 0; i < 3; i++) {
			// Each call adds a batch entry to every statement and counts it; at 2 it runs all
			// batches and starts again, so counts go 1, then 2 (executed, back to 0), then 1.
			count = Batcher.addBatchAndExecute(count, 2, a, b);
		}
		assertEquals(1, count);
		// Statements are handled in argument order, and execution happens only once both have
		// their entries.
		assertEquals(List.of("a.addBatch", "b.addBatch", "a.addBatch", "b.addBatch", "a.executeBatch", "b.executeBatch",
				"a.addBatch", "b.addBatch"), calls);
	}

	private static PreparedStatement statement(final String name, final List<String> calls) {
		return (PreparedStatement) Proxy.newProxyInstance(DataCoreBaseRulesTest.class.getClassLoader(),
				new Class<?>[] { PreparedStatement.class }, (proxy, method, args) -> {
					calls.add(name + "." + method.getName());
					// Records "name.method" and answers executeBatch with an empty array and every
					// other call with null.
					return method.getName().equals("executeBatch") ? new int[0] : null;
				});
	}
}
