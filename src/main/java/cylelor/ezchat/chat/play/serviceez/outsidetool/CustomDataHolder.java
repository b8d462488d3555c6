/*
 * Passes objects between components through a static map keyed by a random UUID string.
 * putDataHolder stores the object and returns its key. popDataHolder returns and removes it, so
 * each key yields its object once; an unknown key gives null. ConcurrentHashMap rejects null
 * values and keys, so a null object or a null guid throws NullPointerException.
 */
package cylelor.ezchat.chat.play.serviceez.outsidetool;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CustomDataHolder {
    private static Map<String, Object> mDataHolder = new ConcurrentHashMap<String, Object>();
    public static String putDataHolder(Object data) {
        String guid = UUID.randomUUID().toString();
        mDataHolder.put(guid, data);
        return guid;
    }
    
    public static Object popDataHolder(String guid) {
        Object result = mDataHolder.get(guid);
        mDataHolder.remove(guid);
        return result;
    }
}
