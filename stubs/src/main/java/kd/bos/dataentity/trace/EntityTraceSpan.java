// Stand-in for the host platform: one span of the data layer's tracer.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    private final String name;

    EntityTraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
    }
}
