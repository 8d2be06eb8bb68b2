package kd.bos.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.output.NullOutputStream;

/**
 * Runs console scripts as the README's run command does, on a fresh store and with no open page,
 * and returns the lines the client showed.
 */
public class Scripts {

    public static List<String> run(String... scripts) throws IOException {
        Store.clear();
        FormView.closeAll();
        Client.clear();
        Client.setOut(new PrintStream(NullOutputStream.INSTANCE));
        Console console = new Console();
        for (String script : scripts) {
            String text = script.contains("\n") ? script : new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8);
            console.run(new BufferedReader(new StringReader(text)));
        }
        return Client.lines();
    }
}
