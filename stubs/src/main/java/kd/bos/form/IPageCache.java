// Stand-in for the host platform: the texts a page keeps between requests.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Keeps the changes made: the stand-in's page cache holds every change at once. */
    default void saveChanges() {
    }
}
