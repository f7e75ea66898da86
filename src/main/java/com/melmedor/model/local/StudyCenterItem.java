/*
 * Pairs an int row type with a StudyCenterPartModel. The two constants supply the type values 1
 * and 2.
 */
package com.melmedor.model.local;

import com.melmedor.model.StudyCenterPartModel;

public class StudyCenterItem {
	/**
	 * No check ties this field to the constants; any int passed in is stored.
	 */
	public int type;

	public static final int TYPE_PART_TITLE = 1;
	public static final int TYPE_COURSE = 2;

	public StudyCenterPartModel studyCenterPartModel;


	/**
	 * The part model may be shared by several items, since only the reference is stored.
	 */
	public StudyCenterItem(int type, StudyCenterPartModel studyCenterPartModel) {
		this.type = type;
		this.studyCenterPartModel = studyCenterPartModel;
	}

	public StudyCenterPartModel getStudyCenterPartModel() {
		return studyCenterPartModel;
	}

	public void setStudyCenterPartModel(StudyCenterPartModel studyCenterPartModel) {
		this.studyCenterPartModel = studyCenterPartModel;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
