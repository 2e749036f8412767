/*
 * Prepares values for SQL LIKE matching. escapeWildcards prefixes '%', '_' and '\' with '\'.
 * addEscapeStatementIfNeeded appends an ESCAPE clause to the match clause when the database type
 * does not take '\' as its default escape. Both first test the value with needsWildcardEscaping,
 * so a value without these characters passes unchanged and gets no clause.
 */
package com.taldezo.iam.database.infrastructure;

import java.util.Locale;
import java.util.Set;

/**
 * Escapes the LIKE wildcards '%' and '_' in values with '\'. H2, MySQL, MariaDB and PostgreSQL take '\' as escape
 * character by default; the other databases need an explicit ESCAPE clause.
 */
public class DatabaseEscaping {

    private static final char ESCAPE_CHAR = '\\';
    private static final Set<DatabaseType> DEFAULT_BACKSLASH_ESCAPE =
            Set.of(DatabaseType.H2, DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.POSTGRESQL);

    private final DatabaseType dbType;

    public DatabaseEscaping(DatabaseType dbType) {
        this.dbType = dbType;
    }

    public static boolean isLikeClause(String matchClause) {
        // A substring test, so any clause with LIKE in any case matches, such as "NOT LIKE".
        return matchClause != null && matchClause.toUpperCase(Locale.ROOT).contains("LIKE");
    }

    public boolean needsWildcardEscaping(String unescaped) {
        // The backslash counts as well, since an unescaped '\' in the value would escape the
        // character after it.
        return unescaped != null && (unescaped.indexOf('%') >= 0 || unescaped.indexOf('_') >= 0
                || unescaped.indexOf(ESCAPE_CHAR) >= 0);
    }

    public String escapeWildcards(String unescaped) {
        if (!needsWildcardEscaping(unescaped)) {
            return unescaped;
        }
        // Example: "50%_a" becomes "50\%\_a".
        StringBuilder sb = new StringBuilder(unescaped.length() + 4);
        for (char c : unescaped.toCharArray()) {
            if (c == '%' || c == '_' || c == ESCAPE_CHAR) {
                sb.append(ESCAPE_CHAR);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public String addEscapeStatementIfNeeded(String matchClause, String value) {
        // && binds tighter than ||. A null dbType therefore always gets the clause. For example,
        // ORACLE with "a_b" gets " ESCAPE '\' " appended, while H2 returns the clause unchanged.
        if (!needsWildcardEscaping(value) || dbType != null && DEFAULT_BACKSLASH_ESCAPE.contains(dbType)) {
            return matchClause;
        }
        // ESCAPE_CHAR puts a single backslash into the SQL, and the clause ends with a space.
        return matchClause + " ESCAPE '" + ESCAPE_CHAR + "' ";
    }
}
