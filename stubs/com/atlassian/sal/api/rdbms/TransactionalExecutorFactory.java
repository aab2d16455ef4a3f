// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.sal.api.rdbms;

import javax.sql.DataSource;

public class TransactionalExecutorFactory {
    private final DataSource dataSource;

    public TransactionalExecutorFactory(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public TransactionalExecutor createExecutor(boolean readOnly, boolean requiresNew) {
        return new TransactionalExecutor(dataSource);
    }
}
