/*
 * Dialog that, when closed with Back, saves whether its check box is ticked as the
 * "No_Instructions" preference and commits it before the usual dismissal.
 */
package com.orange.labs.myfileseverywhere;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;

public class CustomizedDialog extends Dialog{
	private Button okButton;
	private CheckBox cBox;
	// Shared Preference
	private SharedPreferences.Editor sEditor;
	public CustomizedDialog(Context context) {
		super(context);			
	}
	public void setButtonAndCheckBox(CheckBox cBox, Button okButton) {
		this.cBox = cBox;
		this.okButton = okButton;
	}	
	public void setEditor(SharedPreferences.Editor sEditor) {
		this.sEditor = sEditor;
	}
	@Override
	public void onBackPressed() {
		// Requires setButtonAndCheckBox and setEditor to have run first; otherwise cBox or sEditor
		// is null here.
		if(cBox.isChecked()){
			sEditor.putBoolean("No_Instructions", true);
		}
		else{
			sEditor.putBoolean("No_Instructions", false);
		}
		sEditor.commit();
		super.onBackPressed();
	}		
}
