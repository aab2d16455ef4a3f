/*
 * Runs SQL through the host's SAL TransactionalExecutor and returns rows as lists of maps. Each
 * instance looks up the executor factory through ComponentLocator when it is constructed, so it
 * works only inside a running host. executeQuery binds parameters by position, reads every column
 * of every row, closes the result set and statement itself, logs SQL errors instead of throwing
 * them, and lowercases column names before returning. getDatabaseName and isSupportDatabase read
 * the JDBC product name that callers use to choose SQL variants.
 */
package kr.calvilia.luffy.db;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.calvilia.luffy.constants.DBConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryExecutor {
    private static final Logger log = LoggerFactory.getLogger(QueryExecutor.class);
    private final TransactionalExecutor transactionalExecutor;

    public QueryExecutor() {
        // Default instance: read-only and requiring a new transaction, with readOnly() and
        // newTransaction() applied on top of the same two flags.
        this.transactionalExecutor = ComponentLocator.getComponent(TransactionalExecutorFactory.class).createExecutor(true, true).readOnly().newTransaction();
    }

    public QueryExecutor(boolean readOnly, boolean requiresNew) {
        // Passes both flags straight to the factory, without the extra builder calls that the
        // default constructor makes.
        this.transactionalExecutor = ComponentLocator.getComponent(TransactionalExecutorFactory.class).createExecutor(readOnly, requiresNew);
    }

    public String getDatabaseName() {
        // Opens a connection through the executor only to read metadata. A SQLException is logged
        // and replaced by an unchecked RuntimeException.
        return this.transactionalExecutor.execute((con) -> {
            try {
                return con.getMetaData().getDatabaseProductName();
            } catch (SQLException e) {
                log.error("getDatabaseName error : " + e);
                throw new RuntimeException();
            }
        });
    }

    public boolean isSupportDatabase(){
        // Uses a substring match against DBConstants.DATABASES: "microsoft sql server" matches
        // "microsoft" and "postgresql" matches "postgres". Any other product returns false.
        String dbName = getDatabaseName().toLowerCase().trim();

        for(String supportedDb: DBConstants.DATABASES){
            if(dbName.contains(supportedDb)){
                return true;
            }
        }
        return false;
    }


    // execute the query
    public List<Map<String, Object>> executeQuery(String query, List<Object> params) {
        log.debug("query : ............" + query);

        // Everything runs inside one executor callback, so the statement and result set exist only
        // on that callback's connection.
        return this.transactionalExecutor.execute((con) -> {
            List<Map<String, Object>> results = new ArrayList<>();

            try {
                PreparedStatement preparedStatement = con.prepareStatement(query);

                try {
                    // JDBC parameters are 1-based, so list index i binds placeholder i + 1. The
                    // list order must therefore match the placeholder order in the SQL.
                    for(int i = 0; i < params.size(); ++i) {
                        log.debug("params : " + params.get(i));
                        preparedStatement.setObject(i + 1, params.get(i));
                    }

                    log.debug("resultset : " + preparedStatement.toString());
                    ResultSet resultSet = preparedStatement.executeQuery();

                    try {
                        ResultSetMetaData metaData = resultSet.getMetaData();
                        int columnCount = metaData.getColumnCount();

                        while(resultSet.next()) {
                            Map<String, Object> row = new HashMap<>();

                            // Columns are keyed by getColumnName. If two columns share a name, the
                            // later one overwrites the earlier one in the row map.
                            for(int i = 1; i <= columnCount; ++i) {
                                String columnName = metaData.getColumnName(i);
                                Object value = resultSet.getObject(i);
                                row.put(columnName, value);
                            }

                            results.add(row);
                        }
                    } catch (Throwable readError) {
                        if (resultSet != null) {
                            try {
                                resultSet.close();
                            } catch (Throwable closeError) {
                                readError.addSuppressed(closeError);
                            }
                        }

                        throw readError;
                    }

                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (Throwable statementError) {
                    if (preparedStatement != null) {
                        try {
                            preparedStatement.close();
                        } catch (Throwable closeError) {
                            statementError.addSuppressed(closeError);
                        }
                    }

                    throw statementError;
                }

                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
                // Any Exception ends here: it is logged and the rows read so far, often none, are
                // returned. Callers therefore see a failed query as an empty or partial result.
                // Errors are not caught and still propagate.
                log.error("executeQuery : " + e);
            }

            // Lowercasing the keys lets callers read aliases such as USER_COUNT as user_count,
            // whatever case the database reports.
            List<Map<String, Object>> modifiedResults = modifyResultsLowerCaseKeys(results);

            return modifiedResults;
        });

    }

    /**
     * Builds new maps instead of changing the originals. Keys that differ only by case collapse
     * into one, and which value wins follows HashMap iteration order.
     */
    private List<Map<String, Object>> modifyResultsLowerCaseKeys(List<Map<String, Object>> results) {
        List<Map<String, Object>> modifiedResults = new ArrayList<>();
        for (Map<String, Object> map : results) {
            Map<String, Object> modifiedMap = new HashMap<>();
            for (String key : map.keySet()) {
                modifiedMap.put(key.toLowerCase(), map.get(key));
            }
            modifiedResults.add(modifiedMap);
        }
        return modifiedResults;
    }


}
