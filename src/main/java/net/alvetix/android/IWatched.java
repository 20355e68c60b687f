package net.alvetix.android;

/**
 * Interface used to refresh empty result view
 */
public interface IWatched {
    /**
     * Implementers make their no-results row visible. ManageWatched passes itself to its row
     * adapters for this.
     */
    public void showNoResultsRow();
}
