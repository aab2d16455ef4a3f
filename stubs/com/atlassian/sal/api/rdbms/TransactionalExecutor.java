// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;

import javax.sql.DataSource;

/** Hands the callback a JDBC connection to the host database, closed afterwards. */
public class TransactionalExecutor {
    private final DataSource dataSource;

    TransactionalExecutor(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public TransactionalExecutor readOnly() {
        return this;
    }

    public TransactionalExecutor newTransaction() {
        return this;
    }

    public <A> A execute(Function<Connection, A> callback) {
        try (Connection connection = dataSource.getConnection()) {
            return callback.apply(connection);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
