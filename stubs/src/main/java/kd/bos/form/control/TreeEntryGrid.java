// Stand-in for the host platform: the grid of a tree entry, whose rows fold under their parent rows.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private Boolean collapse;

    /** Folds (true) or unfolds (false) every row. */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    @Override
    public String describe() {
        String grid = super.describe();
        String folding = collapse == null ? null : collapse ? "collapsed" : "expanded";
        return grid == null ? folding : folding == null ? grid : grid + "; " + folding;
    }
}
