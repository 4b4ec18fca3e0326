package ols.microsoft.com.shiftr.ratings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

/**
 * Writes a list of dates as the JSON that BasePreferences.getList reads back with a plain Gson.
 */
public class DateListSerializer {

    private static final Gson gson = new Gson();

    public static String toJson(List<Date> dates) {
        return gson.toJson(dates, new TypeToken<List<Date>>() {}.getType());
    }
}
