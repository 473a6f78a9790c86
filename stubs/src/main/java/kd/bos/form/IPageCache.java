// Stand-in of the host platform (kd.bos.*): a form's page cache (text by key).
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void putBigObject(String key, String value);

    String getBigObject(String key);

    void saveChanges();
}
