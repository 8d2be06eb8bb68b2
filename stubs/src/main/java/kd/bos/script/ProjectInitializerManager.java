// Stand-in for the host platform: the settings of the script engine's projects.
package kd.bos.script;

public class ProjectInitializerManager {

    /** Whether scripts run under the debugger: the stand-in has no script debugger. */
    public static boolean getEngineAutoDebug() {
        return false;
    }
}
