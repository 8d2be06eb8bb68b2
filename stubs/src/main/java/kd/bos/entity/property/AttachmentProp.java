// Stand-in for the host platform: an attachment field (the stand-in's metadata has none).
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {
}
