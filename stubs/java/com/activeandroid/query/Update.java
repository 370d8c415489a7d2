// Stand-in for ActiveAndroid's Update (see com.activeandroid.ActiveAndroid): UPDATE the table of a
// Model class.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Update {
    private final Class<? extends Model> type;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    /**
     * set is the SQL after SET, as given; args fill its ? marks.
     */
    public Set set(String set, Object... args) {
        return new Set(type, set, args);
    }
}
