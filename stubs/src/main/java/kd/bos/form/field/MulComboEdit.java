// Stand-in for the host platform: the control of a multi-select combo field, whose value is the picked item values between commas.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
