// Stand-in for the host platform: the tracer of the data layer; the stand-in records no spans.
package kd.bos.dataentity.trace;

public class EntityTracer {

    /** A span named by the component and the operation, ended by closing it. */
    public static EntityTraceSpan create(String component, String operation) {
        return new EntityTraceSpan(component + "." + operation);
    }
}
