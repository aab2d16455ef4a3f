/*
 * Holds lowercase names that are matched as substrings against the lowercased, trimmed JDBC
 * product name; for example, "microsoft sql server" contains MSSQL and "postgresql" contains
 * POSTGRESQL.
 */
package kr.calvilia.luffy.constants;

import java.util.Arrays;
import java.util.List;

public class DBConstants {


    public static final String H2 = "h2";
    public static final String MSSQL = "microsoft";
    public static final String MYSQL = "mysql";
    public static final String ORACLE = "oracle";
    public static final String POSTGRESQL = "postgres";

    /**
     * Arrays.asList returns a fixed-size list, so any add or remove call throws.
     */
    public static final List<String> DATABASES = Arrays.asList(
            H2,
            MSSQL,
            MYSQL,
            ORACLE,
            POSTGRESQL
    );

}
