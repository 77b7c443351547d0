/*
 * Shows a dialog with a seek bar that edits one integer in the default shared preferences, stored
 * under this preference's key. When the dialog view is bound, the stored value is loaded into the
 * bar and the value label. The default is 200 for key "seekbar1" and 120 for any other key.
 * Dragging the bar updates the label as it moves, and only a positive close writes the bar's
 * progress back.
 */
package jp.velririx.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class AlphaOptionPreference extends DialogPreference 
implements SeekBar.OnSeekBarChangeListener	{
	private static final String TAG = "AlphaOption";
	/**
	 * Static, so every instance shares it; each constructor call reassigns it from that instance's
	 * context.
	 */
	private static SharedPreferences sp;
	private static final String OPT_SEEKBAR_KEY = "sb";		// default key
	private static final int OPT_SEEKBAR_DEF = 120;
	
	private SeekBar sb;
	private TextView tv_title;
	private TextView tv_value;
    private static final int MAX_PROGRESS = 255;
    private static final int LAYOUT_PADDING = 10;
    private Context ct;

	
	public AlphaOptionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		ct = context;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		setDialogLayoutResource(R.layout.alphapreference);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		tv_value.setText(String.valueOf(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onBindDialogView(View v){
		AppUtility.log(TAG, "onBindDialogView");
		sb = (SeekBar)v.findViewById(R.id.SeekBar01);
		sb.setOnSeekBarChangeListener(this) ;

		// The labels are looked up before setProgress below, because setProgress may fire
		// onProgressChanged, which writes to tv_value.
		tv_title = (TextView)v.findViewById(R.id.seektitle);
		tv_value = (TextView)v.findViewById(R.id.seekvalue);
		
		//KEYから保存値を取り出して
		AppUtility.log(TAG, " - getKey:" + getKey());
		sb.setProgress(getValue(getKey()));
		tv_value.setText(String.valueOf(getValue(getKey())));
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		AppUtility.log(TAG, "onDialogclosed");
		AppUtility.log(TAG, " - positiveResult:" + positiveResult);
		// A cancelled dialog leaves the stored value unchanged; sb is the bar from the most recent
		// onBindDialogView.
		if(positiveResult){
			//表示項目をKEYとともに設定へ保存		
			setValue(getKey(), sb.getProgress());
		}
	}
	
	void setValue(String key, int value){
		AppUtility.log(TAG, "setValue");
		AppUtility.log(TAG, " - value:" + value);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(key, value);
		// commit writes the value before returning, so a later getValue sees it.
		ed.commit();
	}
	
	private int getValue(String key) {
		AppUtility.log(TAG, "getValue");
		AppUtility.log(TAG, " - key:" + sp.getInt(key, OPT_SEEKBAR_DEF));
		int def_value = OPT_SEEKBAR_DEF;
		if (key.equals("seekbar1")){
			//seekbar1用のDEF設定値
			def_value = 200;
		}
		return sp.getInt(key, def_value);
	}
}
