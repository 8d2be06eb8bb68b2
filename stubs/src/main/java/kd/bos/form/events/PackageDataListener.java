// Stand-in for the host platform: hears each cell of a list as it is packed for the client.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
