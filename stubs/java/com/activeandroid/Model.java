// Stand-in for ActiveAndroid's Model (see com.activeandroid.ActiveAndroid): a row of the class's
// table, keyed by the "id" that the first save gives it.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    /**
     * Inserts the row the first time, afterwards updates it.
     */
    public final void save() {
        List<Field> columns = ActiveAndroid.getColumns(getClass());
        List<Object> values = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field field : columns) {
            try {
                values.add(field.get(this));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            String name = field.getAnnotation(Column.class).name();
            names.append(names.length() > 0 ? ", " : "").append('"').append(name).append('"');
            marks.append(marks.length() > 0 ? ", " : "").append(id == null ? "?" : "\"" + name + "\"=?");
        }
        String table = "\"" + ActiveAndroid.getTableName(getClass()) + "\"";
        if (id == null) {
            SQLiteStatement statement = ActiveAndroid.getDatabase(getClass()).compileStatement(
                    "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")");
            try {
                ActiveAndroid.bind(statement, values.toArray());
                id = statement.executeInsert();
            } finally {
                statement.close();
            }
        } else {
            values.add(id);
            ActiveAndroid.execute(getClass(), "UPDATE " + table + " SET " + marks + " WHERE \"id\"=?", values.toArray());
        }
    }

    /**
     * Makes an object of type from the cursor's current row.
     */
    static Model load(Class<? extends Model> type, Cursor cursor) {
        try {
            Model model = type.getDeclaredConstructor().newInstance();
            model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            for (Field field : ActiveAndroid.getColumns(type)) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> t = field.getType();
                if (t == int.class || t == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (t == short.class || t == Short.class) {
                    field.set(model, cursor.getShort(index));
                } else if (t == double.class || t == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (t == float.class || t == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else {
                    field.set(model, cursor.getString(index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
