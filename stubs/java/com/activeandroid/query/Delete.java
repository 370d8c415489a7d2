// Stand-in for ActiveAndroid's Delete (see com.activeandroid.ActiveAndroid): DELETE FROM the
// table of a Model class.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Delete {

    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
