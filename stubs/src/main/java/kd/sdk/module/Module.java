// Stand-in for the host platform: SDK module marker.
package kd.sdk.module;

public interface Module {
}
