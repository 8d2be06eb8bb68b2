// Stand-in for the host platform: creates objects of classes named by text, such as plug-ins.
package kd.bos.dataentity;

import kd.bos.exception.KDBizException;

public class TypesContainer {

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDBizException(String.format("Cannot create an object of %s: %s", className, e));
        }
    }
}
