// Stand-in for the host platform: the control that edits a field of the page's model.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
