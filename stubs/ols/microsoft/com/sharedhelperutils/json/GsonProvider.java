// Stands in for the maker's shared helper library (sharedhelperutils): the app's single Gson, which
// reads and writes java.util.Date as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC.
package ols.microsoft.com.sharedhelperutils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GsonProvider {

    private static Gson gson;

    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new UtcDateAdapter().nullSafe())
                    .create();
        }
        return gson;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each adapter call works under the format's lock.
     */
    private static class UtcDateAdapter extends TypeAdapter<Date> {
        private final SimpleDateFormat format;

        UtcDateAdapter() {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            synchronized (format) {
                out.value(format.format(value));
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            String text = in.nextString();
            synchronized (format) {
                try {
                    return format.parse(text);
                } catch (ParseException e) {
                    throw new JsonParseException("Unparseable date: " + text, e);
                }
            }
        }
    }
}
