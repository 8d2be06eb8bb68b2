// Stand-in for the host platform: a listener for a changed configuration item.
package kd.bos.util;

public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
