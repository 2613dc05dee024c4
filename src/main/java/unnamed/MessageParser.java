package unnamed;

import com.google.gson.Gson;

/**
 * Turns a JSON answer of the ayeT API into its message class (Gson).
 */
public class MessageParser {

    public <T> T parse(String json, Class<T> messageClass) {
        return new Gson().fromJson(json, messageClass);
    }
}
