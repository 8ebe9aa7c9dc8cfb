/*
 * Forwards a click on a control-editing view to SettingsMenu.handleEditControl, passing the index,
 * control, value view and dialog captured at construction together with the clicked view; it keeps
 * no other state.
 */
package io.github.lanberen.mhriseport;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

final class ControlEditClickListener implements View.OnClickListener {

    private final SettingsMenu menu;
    private final int index;
    private final Controls.Ctl control;
    private final TextView valueView;
    private final Dialog dialog;

    ControlEditClickListener(SettingsMenu menu, int index, Controls.Ctl control, TextView valueView, Dialog dialog) {
        this.menu = menu;
        this.index = index;
        this.control = control;
        this.valueView = valueView;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        menu.handleEditControl(index, control, valueView, dialog, view);
    }
}
