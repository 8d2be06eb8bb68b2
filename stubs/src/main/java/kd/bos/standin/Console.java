// Stand-in for the host platform: the console that plays server and client: it reads commands, one a line, and prints what the client would show.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;

/**
 * Commands: meta, data, plugin (a form's, or of an extension point), open, set, entry, select, click, op, upload,
 * answer, wait, close, page, show, list, task (values "@name" from the current page), save, import (the host's import
 * dialog of a bill list). A line starting with # is a comment.
 */
public class Console {
    public static void main(String[] args) throws IOException {
        Console console = new Console();
        try (InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in) {
            console.run(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        System.exit(0);
    }

    public void run(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Client.show(">", line);
            try {
                execute(line);
            } catch (Exception e) {
                Throwable cause = e;
                while (cause.getCause() != null && cause.getMessage() == null) {
                    cause = cause.getCause();
                }
                Client.show("failed", cause.getClass().getSimpleName() + ": " + cause.getMessage());
            }
        }
    }

    /** The page that commands act on: the one the user looks at. */
    public FormView current() {
        FormView current = FormView.focus();
        if (current == null) {
            throw new IllegalStateException("No page is open.");
        }
        return current;
    }

    public void execute(String line) throws IOException {
        List<String> words = split(line);
        String command = words.get(0);
        List<String> args = words.subList(1, words.size());
        switch (command) {
            case "meta":
                Metadata.register(JSON.parseObject(read(args.get(0))));
                break;
            case "data":
                Client.show("data", Store.loadJson(args.get(0), JSON.parseArray(read(args.get(1)))).size() + " records of " + args.get(0));
                break;
            case "plugin":
                if (!Metadata.exists(args.get(0))) {
                    // not a form: an extension point, such as BOS_MULIMPORT_PLUGIN
                    PluginProxy.register(args.get(0), args.get(1));
                    break;
                }
                JSONObject meta = Metadata.json(args.get(0));
                if (meta.getJSONArray("plugins") == null) {
                    meta.put("plugins", new JSONArray());
                }
                meta.getJSONArray("plugins").add(args.get(1));
                break;
            case "open":
                open(args);
                break;
            case "set":
                set(args.get(0), args.get(1), args.size() > 2 ? Integer.parseInt(args.get(2)) : -1);
                break;
            case "entry":
                int row = current().getModel().createNewEntryRow(args.get(0));
                for (String pair : args.subList(1, args.size())) {
                    set(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1), row);
                }
                break;
            case "select":
                String[] parts = args.get(1).split(",");
                int[] rows = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    rows[i] = Integer.parseInt(parts[i].trim());
                }
                ((ConsoleControl) control(args.get(0))).select(rows);
                break;
            case "click":
                click(args);
                break;
            case "op":
                current().invokeOperation(args.get(0));
                break;
            case "upload":
                String url = Files.put(Paths.get(args.get(1)).getFileName().toString(), new FileInputStream(args.get(1)));
                ((ConsoleControl) control(args.get(0))).upload(url, Paths.get(args.get(1)).getFileName().toString());
                break;
            case "answer":
                answer(MessageBoxResult.valueOf(args.get(0)));
                break;
            case "wait":
                waitFor(args.isEmpty() ? 30 : Double.parseDouble(args.get(0)));
                break;
            case "close":
                current().close();
                break;
            case "page":
                page(args.get(0));
                break;
            case "show":
                show(args.isEmpty() ? null : args.get(0));
                break;
            case "list":
                list(args);
                break;
            case "task":
                task(args);
                break;
            case "import":
                importFile(args);
                break;
            case "save":
                String source = args.size() > 1 ? args.get(1) : Client.lastDownload();
                FileUtils.copyInputStreamToFile(Files.read(source), new java.io.File(args.get(0)));
                Client.show("saved", source + " to " + args.get(0));
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + command);
        }
    }

    private void open(List<String> args) {
        String formId = args.get(0);
        String kind = Metadata.json(formId).getString("type");
        FormShowParameter parameter = "bill".equals(kind) || "basedata".equals(kind) ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        for (String arg : args.subList(1, args.size())) {
            int eq = arg.indexOf('=');
            if (eq < 0 && parameter instanceof BillShowParameter) {
                ((BillShowParameter) parameter).setPkId(Long.valueOf(arg));
                ((BillShowParameter) parameter).setStatus(OperationStatus.EDIT);
            } else {
                parameter.setCustomParam(arg.substring(0, eq), value(arg.substring(eq + 1)));
            }
        }
        FormView.open(parameter, null);
    }

    /** A custom parameter's value: JSON where the text is JSON, the text inside single quotes as text ('true'), else the text. */
    private static Object value(String text) {
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.startsWith("{") || text.startsWith("[") || "true".equals(text) || "false".equals(text)) {
            return JSON.parse(text);
        }
        return text;
    }

    /** Sets a field as the user enters it; a basedata field takes the number of a record. */
    private void set(String field, String text, int row) {
        FormView view = current();
        IDataEntityProperty prop = view.getModel().getProperty(field);
        Object value = text;
        if (prop instanceof BasedataProp) {
            List<DynamicObject> found = Store.find(((BasedataProp) prop).getBaseEntityId(), new QFilter("number", "=", text));
            value = found.isEmpty() ? text : found.get(0);
        } else if (prop instanceof MulBasedataProp) {
            // numbers between commas
            List<Object> records = new ArrayList<>();
            for (String number : text.split(",")) {
                List<DynamicObject> found = Store.find(((MulBasedataProp) prop).getBaseEntityId(), new QFilter("number", "=", number.trim()));
                records.add(found.isEmpty() ? number.trim() : found.get(0));
            }
            value = records;
        }
        if (row < 0) {
            view.getModel().setValue(field, value);
        } else {
            view.getModel().setValue(field, value, row);
        }
    }

    private Control control(String key) {
        Control control = current().getControl(key);
        if (control == null) {
            throw new IllegalArgumentException(current().getEntityId() + " has no control " + key);
        }
        return control;
    }

    private void click(List<String> args) {
        FormView view = current();
        String key = args.get(0);
        if (args.size() > 1) {
            ((ConsoleControl) control(key)).hyperLinkClick(args.size() > 2 ? args.get(2) : null, Integer.parseInt(args.get(1)));
            return;
        }
        String toolbar = view.toolbarOf(key);
        String operationKey = view.operationOf(key);
        if (toolbar != null) {
            Control bar = control(toolbar);
            if (!invoke(bar, "itemClick", key)) {
                return;
            }
        } else {
            control(key).click();
        }
        if (operationKey != null) {
            view.invokeOperation(operationKey);
        }
    }

    /** Calls a stand-in method of a control by name; false when it says the click was cancelled. */
    private static boolean invoke(Object target, String name, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    Object result = m.invoke(target, args);
                    return !Boolean.FALSE.equals(result);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalArgumentException(target.getClass().getSimpleName() + " has no " + name);
    }

    private void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = Client.takeConfirm();
        if (listener == null) {
            throw new IllegalStateException("No message box is open.");
        }
        listener.getTarget().confirmCallBack(new MessageBoxClosedEvent(Client.confirmSource(), listener.getCallBackId(), result));
    }

    /** Lets background work run while the client polls the pages' progress controls. */
    private void waitFor(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            boolean polling = false;
            for (FormView view : FormView.pages()) {
                for (Control control : view.openControls()) {
                    if (control instanceof ConsoleControl && ((ConsoleControl) control).isPolling()) {
                        polling = true;
                        ((ConsoleControl) control).poll();
                    }
                }
            }
            if (!polling) {
                return;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        Client.show("wait", "still running after " + seconds + " s");
    }

    private void page(String formId) {
        List<FormView> pages = FormView.pages();
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).getEntityId().equals(formId)) {
                FormView.setFocus(pages.get(i));
                return;
            }
        }
        throw new IllegalArgumentException("No open page of " + formId);
    }

    private void show(String entryKey) {
        FormView view = current();
        DynamicObject data = view.getModel().getDataEntity();
        if (entryKey != null) {
            DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
            Client.show("show", entryKey + ": " + rows.size() + " rows");
            for (int i = 0; i < rows.size(); i++) {
                Client.show("show", "  " + i + " " + Format.object(rows.get(i)));
            }
            return;
        }
        Client.show("show", view.getEntityId() + " " + Format.object(data));
        for (Control control : view.openControls()) {
            String text = control instanceof ComboEdit ? "items " + ((ComboEdit) control).getComboItems()
                    : control instanceof ConsoleControl ? ((ConsoleControl) control).describe() : null;
            if (text != null) {
                Client.show("show", "  " + control.getKey() + ": " + text);
            }
        }
        List<String> hidden = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : view.getVisibleChanges().entrySet()) {
            if (!e.getValue()) {
                hidden.add(e.getKey());
            }
        }
        if (!hidden.isEmpty()) {
            Client.show("show", "  hidden: " + String.join(", ", hidden));
        }
    }

    private void list(List<String> args) {
        QFilter filter = null;
        if (args.size() > 1) {
            String pair = args.get(1);
            filter = new QFilter(pair.substring(0, pair.indexOf('=')), "=", pair.substring(pair.indexOf('=') + 1));
        }
        List<DynamicObject> records = Store.find(args.get(0), filter);
        Client.show("list", args.get(0) + ": " + records.size() + " records");
        for (DynamicObject record : records) {
            Client.show("list", "  " + Format.object(record));
        }
    }

    /** Runs a scheduled task as the host's scheduler does: a task id, the request context and the parameters. */
    private void task(List<String> args) {
        Object task = newInstance(args.get(0));
        Map<String, Object> params = new HashMap<>();
        for (String arg : args.subList(1, args.size())) {
            params.put(arg.substring(0, arg.indexOf('=')), pageValue(value(arg.substring(arg.indexOf('=') + 1))));
        }
        try {
            Method setTaskId = task.getClass().getMethod("setTaskId", String.class);
            setTaskId.invoke(task, "task" + System.nanoTime());
        } catch (NoSuchMethodException e) {
            // a task without an id
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        invoke(task, "execute", RequestContext.get(), params);
    }

    /**
     * A task parameter taken from the current page, as the one who scheduled the task knows it:
     * "@pageId" the page's id, "@name" the page's cache entry or else its custom parameter name.
     */
    private Object pageValue(Object value) {
        if (!(value instanceof String) || !((String) value).startsWith("@")) {
            return value;
        }
        String name = ((String) value).substring(1);
        FormView page = current();
        if ("pageId".equals(name)) {
            return page.getPageId();
        }
        String cached = page.getPageCache().get(name);
        return cached != null ? cached : page.getFormShowParameter().getCustomParam(name);
    }

    /** The tip of the import dialog when the import overrides stored data. */
    private static final String OVERRIDE_TIP = "覆盖导入会按匹配字段更新已有数据，文件中的字段值将替换原值，请确认后导入。";

    /**
     * The host's import dialog of a bill list: "import <formId> <file> [key=value ...]" uploads the
     * file and opens the import progress page bos_importing with BillFormId, Url and the given
     * parameters. The import plug-in (ImportPlugin, else the batch import) gives Type and KeyFields
     * when they are not given; the dialog's override tip is shown for an override unless the
     * plug-in hides it.
     */
    private void importFile(List<String> args) throws IOException {
        Map<String, Object> params = new java.util.LinkedHashMap<>();
        params.put("BillFormId", args.get(0));
        for (String arg : args.subList(2, args.size())) {
            params.put(arg.substring(0, arg.indexOf('=')), value(arg.substring(arg.indexOf('=') + 1)));
        }
        Object plugin = newInstance(params.containsKey("ImportPlugin") ? String.valueOf(params.get("ImportPlugin"))
                : "kd.bos.form.plugin.impt.BatchImportPlugin");
        if (!params.containsKey("Type")) {
            Object type = call(plugin, "getDefaultImportType");
            params.put("Type", type == null ? "new" : type);
        }
        if (!params.containsKey("KeyFields")) {
            Object keyFields = call(plugin, "getDefaultKeyFields");
            if (keyFields != null) {
                params.put("KeyFields", keyFields);
            }
        }
        if (String.valueOf(params.get("Type")).startsWith("override") && !Boolean.TRUE.equals(call(plugin, "isHideTipWhenOverride"))) {
            Client.show("tip", OVERRIDE_TIP);
        }
        String fileName = Paths.get(args.get(1)).getFileName().toString();
        try (InputStream in = new FileInputStream(args.get(1))) {
            params.put("Url", Files.put(fileName, in));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_importing");
        for (Map.Entry<String, Object> param : params.entrySet()) {
            parameter.setCustomParam(param.getKey(), param.getValue());
        }
        FormView.open(parameter, null);
    }

    /** The result of the object's method without parameters, or null when it has none. */
    private static Object call(Object target, String name) {
        try {
            return target.getClass().getMethod(name).invoke(target);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className + ": " + e, e);
        }
    }

    private static String read(String file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** Words separated by spaces; a word, or the value after a word's =, in double quotes keeps its spaces. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"' && (quoted || word.length() == 0 || word.charAt(word.length() - 1) == '=')) {
                quoted = !quoted;
            } else if (c == ' ' && !quoted) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }
}
