/*
 * Static factory that forwards its arguments unchanged to the TwoOptionMaterialDialog constructor
 * and returns the new dialog.
 */
package com.melmedor.factory;

import android.content.Context;

import com.melmedor.view.TwoOptionMaterialDialog;

public class MaterialDialogFactory {

    public static TwoOptionMaterialDialog createTwoOptionMd(Context context, String[] options, boolean showSelectEffect, int selectedPosition) {
        return new TwoOptionMaterialDialog(context, options, showSelectEffect, selectedPosition);
    }
}
