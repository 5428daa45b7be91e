/*
 * Filter callbacks; false from onTagSelecting makes the bar revert the toggled tag button.
 */
package com.evlalor.cashew.filter;

public interface FilterListener {

    public boolean onQueryChanged(String query);

    public boolean onTagSelecting(String tag);
}
