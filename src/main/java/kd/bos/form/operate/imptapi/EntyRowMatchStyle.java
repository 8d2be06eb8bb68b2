package kd.bos.form.operate.imptapi;

/**
 * How the rows of an entry in the import data are matched to the model's rows when data is
 * modified: by position (the rows are created anew), by primary key, or for an entry-only import
 * by $matchid$.
 */
public enum EntyRowMatchStyle {
    Postion, PrimaryKey, OnlyEntry
}
