/*
 * Runs a scripted session of the import-entry settings form and checks the first three [show]
 * lines it prints. They are the parameter with segregated and fireplugin on, then the operateparam
 * items, then the form again with both flags off.
 */
package kd.bos.form.plugin.importentry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scripts;

class ImportEntryParamEditPluginTest {

    @Test
    void settingsFormShowsStoredParameterThenDefaults() throws Exception {
        List<String> shown = Scripts.run("example/import_entry_param.txt").stream()
                .filter(l -> l.startsWith("[show]")).collect(Collectors.toList());
        assertEquals("[show] bos_importentry_param {id=0, segregated=true, fireplugin=true, operateparam=entryentity}", shown.get(0));
        assertEquals("[show]   operateparam: items [entryentity=Entry]", shown.get(1));
        assertEquals("[show] bos_importentry_param {id=0, segregated=false, fireplugin=false, operateparam=entryentity}", shown.get(2));
    }
}
