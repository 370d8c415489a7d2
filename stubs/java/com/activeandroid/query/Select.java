// Stand-in for ActiveAndroid's Select (see com.activeandroid.ActiveAndroid): SELECT * FROM the
// table of a Model class.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {

    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
