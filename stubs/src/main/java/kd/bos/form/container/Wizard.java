// Stand-in for the host platform: a wizard: its steps (titles from the control's "steps" in the form metadata) and the current step with its status.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;
import kd.bos.standin.ConsoleControl;
import kd.bos.standin.Metadata;

public class Wizard extends Control implements ConsoleControl {
    private List<StepsOption> steps;
    private int currentStep;
    private String currentStatus = "";

    /** The steps, as the page shows them now. */
    public synchronized List<StepsOption> getStepsOptions() {
        if (steps == null) {
            steps = new ArrayList<>();
            JSONArray controls = Metadata.json(getView().getEntityId()).getJSONArray("controls");
            for (int i = 0; controls != null && i < controls.size(); i++) {
                JSONObject control = controls.getJSONObject(i);
                JSONArray titles = control.getJSONArray("steps");
                if (getKey().equals(control.getString("key")) && titles != null) {
                    for (int j = 0; j < titles.size(); j++) {
                        steps.add(new StepsOption(new LocaleString(titles.getString(j))));
                    }
                }
            }
        }
        return new ArrayList<>(steps);
    }

    public synchronized void setWizardStepsOptions(List<StepsOption> stepsOptions) {
        this.steps = new ArrayList<>(stepsOptions);
    }

    /** Sets the current step ("currentStep", counted from 0) and its status ("currentStatus": process, finish, error, or empty). */
    public synchronized void setWizardCurrentStep(Map<String, Object> currentStepMap) {
        if (currentStepMap.get("currentStep") != null) {
            currentStep = Integer.parseInt(String.valueOf(currentStepMap.get("currentStep")));
        }
        if (currentStepMap.containsKey("currentStatus")) {
            Object status = currentStepMap.get("currentStatus");
            currentStatus = status == null ? "" : String.valueOf(status);
        }
    }

    @Override
    public synchronized String describe() {
        List<StepsOption> options = getStepsOptions();
        String title = currentStep < options.size() ? " “" + options.get(currentStep) + "”" : "";
        return "steps " + options + ", current step " + currentStep + title + (currentStatus.isEmpty() ? "" : " (" + currentStatus + ")");
    }
}
