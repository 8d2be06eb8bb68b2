// Stand-in for the host platform: one step of a wizard: its title.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class StepsOption {
    private final LocaleString title;

    public StepsOption(LocaleString title) {
        this.title = title;
    }

    public LocaleString getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return String.valueOf(title);
    }
}
