package com.ralvavan.dp.kioskkit;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * An ORMLite DAO with the reads and writes the kiosk kit needs, named by column.
 * <p>
 * Database errors are printed and never thrown: reads then give an empty list (never null),
 * counts 0, deletes and updates -1. A limit or offset that is null or not positive means none.
 * In a condition map, a null value matches (or, for not-equal maps, excludes) SQL NULL. Every
 * value goes to SQLite as a statement argument; value lists longer than the argument limit are
 * handled in several statements.
 */
public class SuperDao<T, ID> {

    /**
     * Ids given to one deleter are deleted in statements of at most this many values.
     */
    private static final int DELETE_CHUNK_SIZE = 500;

    /**
     * Most values of one list given to a single statement (SQLite takes at most 999 arguments).
     */
    private static final int MAX_LIST_ARGUMENTS = 900;

    private final Dao<T, ID> _dao;

    /**
     * Creates the DAO of the entity class on the connection source.
     *
     * @throws IllegalStateException when ORMLite cannot map the class
     */
    public SuperDao(ConnectionSource connectionSource, Class<T> clazz) {
        try {
            _dao = DaoManager.createDao(connectionSource, clazz);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the DAO of " + clazz.getName(), e);
        }
    }

    /**
     * The wrapped ORMLite DAO.
     */
    public Dao<T, ID> getDao() {
        return _dao;
    }

    /**
     * A new ORMLite query builder on the table.
     */
    public QueryBuilder<T, ID> queryBuilder() {
        return _dao.queryBuilder();
    }

    /**
     * Runs one SQL statement that takes no argument and returns no row (DDL such as triggers).
     */
    public void execRaw(String sql) {
        try {
            _dao.executeRawNoArgs(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // region reads

    /**
     * Every row.
     */
    public List<T> fetchAll() {
        return fetchAll(null, null);
    }

    /**
     * Every row, one page.
     */
    public List<T> fetchAll(Long limit, Long offset) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            applyLimit(builder, limit, offset);
            return builder.query();
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<T>();
        }
    }

    /**
     * Rows whose column equals the value.
     */
    public List<T> queryEqual(String column, Object value) {
        return queryEqual(column, value, null);
    }

    /**
     * Rows whose column equals the value, at most limit of them.
     */
    public List<T> queryEqual(String column, Object value, Long limit) {
        return queryEqualWithProjection(column, value, limit, null);
    }

    /**
     * Rows whose column equals the value, with only the id and the selected column loaded.
     */
    public List<T> queryEqualWithProjection(String column, Object value, String selectColumn) {
        return queryEqualWithProjection(column, value, null, selectColumn);
    }

    /**
     * Rows whose column equals the value, at most limit of them, with only the id and the selected
     * column loaded.
     */
    public List<T> queryEqualWithProjection(String column, Object value, long limit, String selectColumn) {
        return queryEqualWithProjection(column, value, Long.valueOf(limit), selectColumn);
    }

    private List<T> queryEqualWithProjection(String column, Object value, Long limit, String selectColumn) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            if (selectColumn != null) {
                builder.selectColumns(selectColumn);
            }
            Where<T, ID> where = builder.where();
            if (value == null) {
                where.isNull(column);
            } else {
                where.eq(column, arg(value));
            }
            applyLimit(builder, limit, null);
            return builder.query();
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<T>();
        }
    }

    /**
     * Rows whose column is NULL, at most limit of them.
     */
    public List<T> queryIsNull(String column, long limit) {
        return queryIsNullWithProjection(column, limit, null);
    }

    /**
     * Rows whose column is NULL, at most limit of them, with only the id and the selected column
     * loaded.
     */
    public List<T> queryIsNullWithProjection(String column, long limit, String selectColumn) {
        return queryEqualWithProjection(column, null, Long.valueOf(limit), selectColumn);
    }

    /**
     * Rows whose column is one of the values.
     */
    public List<T> queryIn(String column, List<?> values) {
        return query(column, values, (Map<String, Boolean>) null, null, null);
    }

    /**
     * Rows whose column is one of the values, sorted by the columns of orderBy (column to
     * ascending flag, in the map's order), at most limit of them.
     */
    public List<T> query(String column, List<?> inValues, Map<String, Boolean> orderBy, Long limit) {
        return query(column, inValues, orderBy, limit, null);
    }

    /**
     * Rows whose column is one of the values, sorted by the columns of orderBy (column to
     * ascending flag, in the map's order), one page.
     */
    public List<T> query(String column, List<?> inValues, Map<String, Boolean> orderBy, Long limit, Long offset) {
        if (inValues == null || inValues.isEmpty()) {
            return new ArrayList<T>();
        }
        try {
            if (inValues.size() <= MAX_LIST_ARGUMENTS) {
                QueryBuilder<T, ID> builder = _dao.queryBuilder();
                builder.where().in(column, args(inValues));
                if (orderBy != null) {
                    for (Map.Entry<String, Boolean> order : orderBy.entrySet()) {
                        builder.orderBy(order.getKey(), order.getValue() == null || order.getValue());
                    }
                }
                applyLimit(builder, limit, offset);
                return builder.query();
            }
            // Too many values for one statement: the rows of each part are gathered, then sorted
            // and paged here.
            List<T> rows = new ArrayList<T>();
            for (int start = 0; start < inValues.size(); start += MAX_LIST_ARGUMENTS) {
                QueryBuilder<T, ID> builder = _dao.queryBuilder();
                builder.where().in(column, args(inValues.subList(start, Math.min(inValues.size(), start + MAX_LIST_ARGUMENTS))));
                rows.addAll(builder.query());
            }
            if (orderBy != null && !orderBy.isEmpty()) {
                Collections.sort(rows, new ColumnComparator(orderBy));
            }
            int from = offset != null && offset > 0 ? (int) Math.min(offset, rows.size()) : 0;
            int to = limit != null && limit > 0 ? (int) Math.min(rows.size(), from + limit) : rows.size();
            return new ArrayList<T>(rows.subList(from, to));
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<T>();
        }
    }

    /**
     * Rows whose column is one of the values, sorted on one column, at most limit of them.
     */
    public List<T> query(String column, List<?> inValues, String orderColumn, boolean ascending, Long limit) {
        Map<String, Boolean> orderBy = new LinkedHashMap<String, Boolean>();
        if (orderColumn != null) {
            orderBy.put(orderColumn, ascending);
        }
        return query(column, inValues, orderBy, limit, null);
    }

    /**
     * Rows matching every equality of the map (all rows for a null or empty map), sorted on one
     * column, one page.
     */
    public List<T> query(Map<String, Object> andEquals, String orderColumn, boolean ascending, long limit, long offset) {
        return query(andEquals, null, orderColumn, ascending, limit, offset);
    }

    /**
     * Rows matching every equality of the first map and every inequality of the second, sorted
     * on one column, one page.
     */
    public List<T> query(Map<String, Object> andEquals, Map<String, Object> andNotEquals, String orderColumn, boolean ascending, long limit, long offset) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            if (countConditions(andEquals, andNotEquals) > 0) {
                joinConditions(builder.where(), andEquals, andNotEquals);
            }
            if (orderColumn != null) {
                builder.orderBy(orderColumn, ascending);
            }
            applyLimit(builder, limit, offset);
            return builder.query();
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<T>();
        }
    }

    /**
     * Rows whose date column lies between the two dates (both included), sorted on one column, at
     * most limit of them.
     */
    public List<T> queryBetween(String column, Date from, Date to, String orderColumn, boolean ascending, long limit) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            builder.where().between(column, arg(from), arg(to));
            if (orderColumn != null) {
                builder.orderBy(orderColumn, ascending);
            }
            applyLimit(builder, limit, null);
            return builder.query();
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<T>();
        }
    }

    /**
     * The distinct values of one column over the rows matching the conditions.
     *
     * @param ignoreNullValues when true, NULL is left out of the values
     */
    public List<String> querySelectDistinctRawAnd(String selectColumn, Map<String, Object> andEquals, Map<String, Object> andNotEquals, boolean ignoreNullValues) {
        return querySelectDistinctRawAndAndIn(selectColumn, andEquals, null, null, andNotEquals, ignoreNullValues);
    }

    /**
     * The distinct values of one column over the rows matching the conditions and whose inColumn
     * is one of inValues.
     *
     * @param ignoreNullValues when true, NULL is left out of the values
     */
    public List<String> querySelectDistinctRawAndAndIn(String selectColumn, Map<String, Object> andEquals, String inColumn, List<?> inValues,
                                                       Map<String, Object> andNotEquals, boolean ignoreNullValues) {
        Set<String> values = new LinkedHashSet<String>();
        if (inColumn != null && (inValues == null || inValues.isEmpty())) {
            return new ArrayList<String>();
        }
        try {
            FieldType selectField = getFieldType(selectColumn);
            int parts = inColumn != null ? (inValues.size() + MAX_LIST_ARGUMENTS - 1) / MAX_LIST_ARGUMENTS : 1;
            for (int part = 0; part < parts; part++) {
                QueryBuilder<T, ID> builder = _dao.queryBuilder();
                builder.distinct().selectColumns(selectColumn);
                int clauses = countConditions(andEquals, andNotEquals) + (inColumn != null ? 1 : 0) + (ignoreNullValues ? 1 : 0);
                if (clauses > 0) {
                    Where<T, ID> where = builder.where();
                    applyConditions(where, andEquals, andNotEquals);
                    if (inColumn != null) {
                        int start = part * MAX_LIST_ARGUMENTS;
                        where.in(inColumn, args(inValues.subList(start, Math.min(inValues.size(), start + MAX_LIST_ARGUMENTS))));
                    }
                    if (ignoreNullValues) {
                        where.isNotNull(selectColumn);
                    }
                    if (clauses > 1) {
                        where.and(clauses);
                    }
                }
                for (T row : builder.query()) {
                    Object value = selectField.extractJavaFieldValue(row);
                    if (value != null || !ignoreNullValues) {
                        values.add(value != null ? value.toString() : null);
                    }
                }
            }
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
        }
        return new ArrayList<String>(values);
    }

    /**
     * The number of rows matching every equality of the first map and every inequality of the
     * second (both may be null).
     */
    public long countQuery(Map<String, Object> andEquals, Map<String, Object> andNotEquals) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            builder.setCountOf(true);
            if (countConditions(andEquals, andNotEquals) > 0) {
                joinConditions(builder.where(), andEquals, andNotEquals);
            }
            return _dao.countOf(builder.prepare());
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            return 0L;
        }
    }

    // endregion

    // region writes

    /**
     * Inserts the row, or updates it when its id is already stored.
     */
    public void createOrUpdate(T data) {
        if (data == null) {
            return;
        }
        try {
            _dao.createOrUpdate(data);
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts or updates every row, in one transaction.
     */
    public void createOrUpdate(final Collection<T> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        try {
            _dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (T item : data) {
                        if (item != null) {
                            _dao.createOrUpdate(item);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts or updates every row in one transaction, with the trigger installed on the table
     * for that time only. A null trigger saves the rows plainly.
     */
    public void createOrUpdate(Collection<T> data, Trigger trigger) {
        if (trigger == null) {
            createOrUpdate(data);
            return;
        }
        synchronized (this) {
            execRaw(trigger.getTriggerDrop());
            execRaw(trigger.getTriggerCreate());
            try {
                createOrUpdate(data);
            } finally {
                execRaw(trigger.getTriggerDrop());
            }
        }
    }

    /**
     * Sets the columns of values on every row matching at least one of the conditions (all rows
     * for a null or empty map).
     *
     * @return the number of rows updated, or -1 on error
     */
    public int updateAll(Map<String, Object> values, Map<String, Object> conditions) {
        if (values == null || values.isEmpty()) {
            return 0;
        }
        try {
            UpdateBuilder<T, ID> builder = _dao.updateBuilder();
            for (Map.Entry<String, Object> value : values.entrySet()) {
                builder.updateColumnValue(value.getKey(), arg(value.getValue()));
            }
            if (conditions != null && !conditions.isEmpty()) {
                Where<T, ID> where = builder.where();
                for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                    if (condition.getValue() == null) {
                        where.isNull(condition.getKey());
                    } else {
                        where.eq(condition.getKey(), arg(condition.getValue()));
                    }
                }
                if (conditions.size() > 1) {
                    where.or(conditions.size());
                }
            }
            return builder.update();
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Deletes the rows whose column equals the value (an entity for a foreign column).
     *
     * @return the number of rows deleted, or -1 on error
     */
    public int delete(String column, Object value) {
        try {
            DeleteBuilder<T, ID> builder = _dao.deleteBuilder();
            if (value == null) {
                builder.where().isNull(column);
            } else {
                builder.where().eq(column, arg(value));
            }
            return builder.delete();
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Deletes the rows whose column is one of the values and that match every equality of
     * andEquals and every inequality of andNotEquals (both may be null).
     *
     * @return the number of rows deleted (0 for no value), or -1 on error
     */
    public int delete(String column, List<?> orValues, Map<String, Object> andEquals, Map<String, Object> andNotEquals) {
        if (orValues == null || orValues.isEmpty()) {
            return 0;
        }
        try {
            int deleted = 0;
            for (int start = 0; start < orValues.size(); start += MAX_LIST_ARGUMENTS) {
                DeleteBuilder<T, ID> builder = _dao.deleteBuilder();
                Where<T, ID> where = builder.where();
                where.in(column, args(orValues.subList(start, Math.min(orValues.size(), start + MAX_LIST_ARGUMENTS))));
                int clauses = 1 + applyConditions(where, andEquals, andNotEquals);
                if (clauses > 1) {
                    where.and(clauses);
                }
                deleted += builder.delete();
            }
            return deleted;
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Deletes the rows whose column starts with the prefix (compared exactly, not as a LIKE
     * pattern).
     *
     * @return the number of rows deleted, or -1 on error
     */
    public int deleteBeginWith(String column, String prefix) {
        try {
            DeleteBuilder<T, ID> builder = _dao.deleteBuilder();
            builder.where().raw("substr(`" + column + "`, 1, " + prefix.length() + ") = ?", new SelectArg(SqlType.STRING, prefix));
            return builder.delete();
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * A deleter that collects values of the column and deletes the matching rows on commit.
     *
     * @param inTransaction when true, the commit deletes everything in one transaction
     * @return the deleter, or null if the column is not one of the table's
     */
    public Deleter buildDeleter(String column, boolean inTransaction) {
        try {
            getFieldType(column);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        return new Deleter(column, inTransaction);
    }

    /**
     * Gives the entity an empty foreign collection for the named column, so that rows can be
     * added through it.
     */
    public void assignEmptyForeignCollection(T data, String columnName) {
        try {
            _dao.assignEmptyForeignCollection(data, columnName);
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    // endregion

    /**
     * Adds the equalities and inequalities to the where, without joining them.
     *
     * @return the number of clauses added
     */
    private int applyConditions(Where<T, ID> where, Map<String, Object> andEquals, Map<String, Object> andNotEquals) throws SQLException {
        int clauses = 0;
        if (andEquals != null) {
            for (Map.Entry<String, Object> condition : andEquals.entrySet()) {
                if (condition.getValue() == null) {
                    where.isNull(condition.getKey());
                } else {
                    where.eq(condition.getKey(), arg(condition.getValue()));
                }
                clauses++;
            }
        }
        if (andNotEquals != null) {
            for (Map.Entry<String, Object> condition : andNotEquals.entrySet()) {
                if (condition.getValue() == null) {
                    where.isNotNull(condition.getKey());
                } else {
                    where.ne(condition.getKey(), arg(condition.getValue()));
                }
                clauses++;
            }
        }
        return clauses;
    }

    /**
     * Adds the equalities and inequalities to a fresh where, joined by AND.
     */
    private void joinConditions(Where<T, ID> where, Map<String, Object> andEquals, Map<String, Object> andNotEquals) throws SQLException {
        int clauses = applyConditions(where, andEquals, andNotEquals);
        if (clauses > 1) {
            where.and(clauses);
        }
    }

    private static int countConditions(Map<String, Object> andEquals, Map<String, Object> andNotEquals) {
        return (andEquals != null ? andEquals.size() : 0) + (andNotEquals != null ? andNotEquals.size() : 0);
    }

    /**
     * The value as a statement argument, converted by ORMLite for its column (an entity stands
     * for its id in a foreign column).
     */
    private static SelectArg arg(Object value) {
        return new SelectArg(value);
    }

    private static List<SelectArg> args(Collection<?> values) {
        List<SelectArg> args = new ArrayList<SelectArg>(values.size());
        for (Object value : values) {
            args.add(arg(value));
        }
        return args;
    }

    /**
     * The mapping of a column of the table.
     *
     * @throws IllegalArgumentException when the table has no such column
     */
    private FieldType getFieldType(String columnName) {
        if (_dao instanceof BaseDaoImpl) {
            return ((BaseDaoImpl<T, ID>) _dao).getTableInfo().getFieldTypeByColumnName(columnName);
        }
        throw new IllegalArgumentException("No table information for " + _dao.getDataClass());
    }

    private static void applyLimit(QueryBuilder<?, ?> builder, Long limit, Long offset) throws SQLException {
        boolean hasOffset = offset != null && offset > 0;
        if (limit != null && limit > 0) {
            builder.limit(limit);
        } else if (hasOffset) {
            // SQLite takes an offset only after a limit.
            builder.limit(Long.MAX_VALUE);
        }
        if (hasOffset) {
            builder.offset(offset);
        }
    }

    /**
     * Orders rows on column values the way SQLite does: NULL first, then ascending values (text
     * compared as text), reversed for a descending column.
     */
    private class ColumnComparator implements Comparator<T> {

        private final List<FieldType> _fields = new ArrayList<FieldType>();
        private final List<Boolean> _ascending = new ArrayList<Boolean>();

        ColumnComparator(Map<String, Boolean> orderBy) {
            for (Map.Entry<String, Boolean> order : orderBy.entrySet()) {
                _fields.add(getFieldType(order.getKey()));
                _ascending.add(order.getValue() == null || order.getValue());
            }
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public int compare(T first, T second) {
            for (int i = 0; i < _fields.size(); i++) {
                int result;
                try {
                    Object a = _fields.get(i).extractJavaFieldValue(first);
                    Object b = _fields.get(i).extractJavaFieldValue(second);
                    if (a == null || b == null) {
                        result = a == null ? (b == null ? 0 : -1) : 1;
                    } else if (a instanceof Comparable && a.getClass() == b.getClass()) {
                        result = ((Comparable) a).compareTo(b);
                    } else {
                        result = a.toString().compareTo(b.toString());
                    }
                } catch (SQLException e) {
                    result = 0;
                }
                if (result != 0) {
                    return _ascending.get(i) ? result : -result;
                }
            }
            return 0;
        }
    }

    /**
     * Collects column values and deletes the matching rows on commit.
     */
    public class Deleter {

        private final String _column;
        private final boolean _inTransaction;
        private final Set<Object> _ids = new LinkedHashSet<Object>();

        Deleter(String column, boolean inTransaction) {
            _column = column;
            _inTransaction = inTransaction;
        }

        /**
         * Adds a value of the column whose rows are to be deleted.
         */
        public void delete(Object id) {
            if (id != null) {
                _ids.add(id);
            }
        }

        /**
         * The values collected so far.
         */
        public Collection<Object> getIds() {
            return _ids;
        }

        /**
         * Deletes the rows of every value collected.
         *
         * @throws Exception when the database refuses the deletion
         */
        public void commit() throws Exception {
            if (_ids.isEmpty()) {
                return;
            }
            final List<Object> ids = new ArrayList<Object>(_ids);
            Callable<Void> deletion = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (int start = 0; start < ids.size(); start += DELETE_CHUNK_SIZE) {
                        DeleteBuilder<T, ID> builder = _dao.deleteBuilder();
                        builder.where().in(_column, args(ids.subList(start, Math.min(ids.size(), start + DELETE_CHUNK_SIZE))));
                        builder.delete();
                    }
                    return null;
                }
            };
            if (_inTransaction) {
                _dao.callBatchTasks(deletion);
            } else {
                deletion.call();
            }
        }
    }
}
