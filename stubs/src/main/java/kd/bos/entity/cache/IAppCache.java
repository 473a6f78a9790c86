// Stand-in of the host platform (kd.bos.*): an application-wide cache shared by all requests.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
