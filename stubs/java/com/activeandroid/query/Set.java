// Stand-in for ActiveAndroid's Set (see com.activeandroid.ActiveAndroid): the SET and WHERE parts
// of an Update, run by execute.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public class Set {
    private final Class<? extends Model> type;
    private final String set;
    private final Object[] setArgs;
    private String where;
    private Object[] whereArgs = new Object[0];

    Set(Class<? extends Model> type, String set, Object[] setArgs) {
        this.type = type;
        this.set = set;
        this.setArgs = setArgs;
    }

    /**
     * where is SQL as given; args fill its ? marks.
     */
    public Set where(String where, Object... args) {
        this.where = where;
        this.whereArgs = args;
        return this;
    }

    public void execute() {
        Object[] args = new Object[setArgs.length + whereArgs.length];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        System.arraycopy(whereArgs, 0, args, setArgs.length, whereArgs.length);
        ActiveAndroid.execute(type, "UPDATE \"" + ActiveAndroid.getTableName(type) + "\" SET " + set + (where != null ? " WHERE " + where : ""), args);
    }
}
