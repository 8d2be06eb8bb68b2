package kd.bos.form.operate.imptapi;

/**
 * An attachment already stored for an attachment field of imported data.
 */
public class AttachmentFieldForImportDto {
}
