// Stand-in for the host platform: a label showing a text.
package kd.bos.form.control;

import kd.bos.standin.ConsoleControl;

public class Label extends Control implements ConsoleControl {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String describe() {
        return text == null ? null : "“" + text + "”";
    }
}
