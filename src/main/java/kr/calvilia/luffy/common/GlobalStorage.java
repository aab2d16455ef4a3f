/*
 * Keeps a process-wide key-value store in one static map shared by every caller; ConcurrentHashMap
 * allows concurrent access but throws NullPointerException for null keys or values.
 */
package kr.calvilia.luffy.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalStorage {
    private static final Map<String, Object> storageMap = new ConcurrentHashMap<>();

    // 데이터 저장
    public static void put(String key, Object value) {
        storageMap.put(key, value);
    }

    // 데이터 가져오기
    public static Object get(String key) {
        return storageMap.get(key);
    }

    // 데이터 삭제
    public static void remove(String key) {
        storageMap.remove(key);
    }
}
