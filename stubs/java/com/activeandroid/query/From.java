// Stand-in for ActiveAndroid's From (see com.activeandroid.ActiveAndroid): the table, WHERE,
// ORDER BY and LIMIT of a Select or Delete, run by execute or executeSingle.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private Object[] args = new Object[0];
    private String orderBy;
    private String limit;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    /**
     * where is SQL as given; args fill its ? marks.
     */
    public From where(String where, Object... args) {
        this.where = where;
        this.args = args;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    /**
     * The matching rows; a Delete removes them and returns an empty list.
     */
    public <T extends Model> List<T> execute() {
        String sql = " FROM \"" + ActiveAndroid.getTableName(type) + "\"" + (where != null ? " WHERE " + where : "");
        if (delete) {
            ActiveAndroid.execute(type, "DELETE" + sql, args);
            return new ArrayList<>();
        }
        sql = "SELECT *" + sql + (orderBy != null ? " ORDER BY " + orderBy : "") + (limit != null ? " LIMIT " + limit : "");
        return ActiveAndroid.query(type, sql, args);
    }

    /**
     * The first matching row, or null.
     */
    public <T extends Model> T executeSingle() {
        limit = "1";
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
