/*
 * Builds the menu's action views from a string-array resource. Each entry is split on "|" into
 * fields: the first names a MultiselectActionView.Actions constant and the third is a visibility
 * flag. Each resulting view goes into the secondary grid in array order, except the Overflow view,
 * which is held back. When the grid needs more than one row, the Overflow view is placed at the
 * last column index. Click handling goes to a BaseMultiselectMenuClickListener created in the
 * constructor, and action views register the menu itself as their click and long-click listener.
 */
package com.pridefen.uem.encryption.multiselectmenu.impl;

import android.content.Context;
import android.view.View;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.multiselectmenu.AbstractMultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;
import com.pridefen.uem.encryption.multiselectmenu.MultiselectActionView;

/**
 * base implementation of {@link MultiselectMenu}
 */
public class BaseMultiselectMenu extends AbstractMultiselectMenu {

    public BaseMultiselectMenu(Context context, MultiSelectMenuActionHandler actionHandler) {
        super(context, actionHandler);
        // Replaces the inherited clickListener with the listener that maps every action id to the
        // handler, so that listener is in place before init wires any view.
        this.clickListener = new BaseMultiselectMenuClickListener(actionHandler);
    }

    @Override
    public void init(int arrayResourceId) {
        setSingleActionButton(getDefaultSingleActionView());
        String[] actions = getResources().getStringArray(arrayResourceId);

        // The column count depends only on the button width. The row count comes from the total
        // number of entries, which includes the Overflow and EmptyAction entries even though
        // Overflow is not added in the loop.
        secondaryMenuGrid.setColumnCount(calculateColumsNumber(buttonWidthDp));
        rowCount = calculateRowCount(actions.length);
        secondaryMenuGrid.setRowCount(rowCount);

        Log.i("encryption.UI", "MultiSelect menu columns number = " + secondaryMenuGrid.getColumnCount());

        MultiselectActionView overflower = null;
        for (String s : actions) {
            // The pipe is escaped because split takes a regular expression. The first field must
            // match a constant name exactly, or valueOf throws IllegalArgumentException. The entry
            // must also have at least three fields, or reading index 2 throws
            // ArrayIndexOutOfBoundsException.
            String[] actionInfo = s.split("\\|");
            MultiselectActionView.Actions action = MultiselectActionView.Actions.valueOf(actionInfo[0]);
            MultiselectActionView multiselectActionView = new MultiselectActionView(getContext(), action);

            //if current is not empty - set clicks
            if (!action.equals(MultiselectActionView.Actions.EmptyAction)) {
                multiselectActionView.setOnClickListener(this);
                multiselectActionView.setOnLongClickListener(this);
            }

            //third field is the visibility flag
            boolean visible = Integer.valueOf(actionInfo[2]) > 0;
            multiselectActionView.setVisibility(visible ? View.VISIBLE : View.GONE);

            // If the array holds more than one Overflow entry, only the last one is kept.
            if (action.equals(MultiselectActionView.Actions.Overflow)) {
                overflower = multiselectActionView;
            } else {
                addToSecondaryMenuGrid(multiselectActionView, -1);
            }
        }

        Log.i("encryption.UI", "MultiSelect menu rows number = " + secondaryMenuGrid.getRowCount());
        // With a single row the Overflow view is never added to the grid.
        if (rowCount > 1) {
            addToSecondaryMenuGrid(overflower, secondaryMenuGrid.getColumnCount() - 1);
        }

        // The grid starts hidden and the menu disabled. While disabled, the listener ignores taps
        // on the single action button.
        secondaryMenuGrid.setVisibility(View.GONE);
        setEnabled(false);
    }
}
