/*
 * Shows the app's settings screen from the XML preference resource and displays each setting's
 * current value as its summary. It also records whether the user changed anything and returns that
 * to the caller. loadPreference looks up the items and reads their stored values with defaults.
 * setSummary then turns each value into summary text. List and checkbox edits arrive through
 * onPreferenceChange, while the two seek bar items are refreshed through the shared-preference
 * listener registered in onResume and removed in onPause. Releasing the back key finishes the
 * activity with the flag in the result extra "OPTION_CHANGE".
 */
package jp.velririx.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

public class OptionMenuActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Cached preference items. setSummary and onPreferenceChange tell items apart by reference
	 * against these fields, so they must hold the objects returned by findPreference for the
	 * current screen.
	 */
	private ListPreference lpSize;	
	private ListPreference lpScale;
	private ListPreference lpFrameType;
	private CheckBoxPreference cbpAutoSave;
	private AlphaOptionPreference seekbar1;
	private AlphaOptionPreference seekbar2;
	
	/**
	 * Set to true by any list edit, seek bar change or reset. It is cleared only in onCreate and
	 * is reported back when the back key is released.
	 */
	private boolean bChangeFlag;
    /**
     * Only MENU_ID1 is added to the menu, as the reset item.
     */
    private static final int MENU_ID1 = Menu.FIRST;
    private static final int MENU_ID2 = Menu.FIRST + 1;
    private static final int MENU_ID3 = Menu.FIRST + 2;
    private static String TAG = "OptMenuActivity";
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtility.log(TAG, "onCreate");

        // The items must be inflated before loadPreference, because findPreference can only return
        // preferences that are already on the screen.
        addPreferencesFromResource(R.xml.prefs);

        bChangeFlag = false;
        
        // Fills the fields and summaries. The fields must be set before any listener or lifecycle
        // method uses them.
        loadPreference();
    }

    /**
     * Fetches each item and reads its stored value from the default SharedPreferences, falling
     * back to per-key defaults. It then sets each summary through setSummary.
     */
    public void loadPreference() {

    	boolean bParam;
        int iParam;
        String param;
        String summary;

        // プリファレンス項目を取得
        lpSize = (ListPreference) findPreference("size");	
        // Only the three lists and the checkbox get this change listener. The seek bar summaries
        // are updated from onSharedPreferenceChanged instead.
        lpSize.setOnPreferenceChangeListener(this);
        lpScale = (ListPreference) findPreference("scale");
        lpScale.setOnPreferenceChangeListener(this);
        lpFrameType = (ListPreference) findPreference("frametype");
        lpFrameType.setOnPreferenceChangeListener(this);
        cbpAutoSave = (CheckBoxPreference) findPreference("autosave");
        cbpAutoSave.setOnPreferenceChangeListener(this);

        // SharedPreferences取得
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // プレファレンスの内容を読み込み
        param = sp.getString("size", "2");
        // A stored empty string also falls back to the default. Otherwise Integer.parseInt in
        // setSummary would throw on "".
        if (param == null){
        	param = "2";
        } else if (param.equals("")){
        	param = "2";
        }
        // Makes the value read back from storage the item's default, then shows it in the summary.
        lpSize.setDefaultValue(param);
        setSummary(lpSize, param);
        AppUtility.log(TAG, " - size:"+ param);

        param = sp.getString("scale", "1");
        if (param == null){
        	param = "1";
        } else if (param.equals("")){
        	param = "1";
        }
        
        lpScale.setDefaultValue(param);
        setSummary(lpScale, param);
        AppUtility.log(TAG, " - scale:"+ param);

        param = sp.getString("frametype", "2");
        if (param == null){
        	param = "2";
        } else if (param.equals("")){
        	param = "2";
        }
        
        lpFrameType.setDefaultValue(param);
        setSummary(lpFrameType, param);
        AppUtility.log(TAG, " - frameType:"+ param);

        // Autosave counts as on when nothing is stored, and the summary shows the matching string
        // resource.
        bParam = sp.getBoolean("autosave", true);
               
        if (bParam){
        	summary = getString(R.string.pre_share_autosave_on);
        }else{
        	summary = getString(R.string.pre_share_autosave_off);
        }
        setSummary(cbpAutoSave, summary);
        AppUtility.log(TAG, " - autosave:"+ bParam);

        // 透明度1 の調査
        seekbar1 = (AlphaOptionPreference) findPreference("seekbar1");

        // These defaults, 200 here and 120 below, are the same ones used by
        // onSharedPreferenceChanged and the menu reset.
        iParam = sp.getInt("seekbar1", 200);
        AppUtility.log(TAG, " - Seekbar1:" + iParam);
        setSummary(seekbar1, String.valueOf(iParam));
        // 透明度2 の調査
        seekbar2 = (AlphaOptionPreference) findPreference("seekbar2");

        iParam = sp.getInt("seekbar2", 120);
        AppUtility.log(TAG, " - Seekbar2:" + iParam);
        setSummary(seekbar2, String.valueOf(iParam));
        
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig); 
        AppUtility.log(TAG, "oCC");

        // Adds the preference items from the resource again, and loadPreference then fetches them
        // and rebuilds the summaries.
        addPreferencesFromResource(R.xml.prefs);

        loadPreference();
    }

    // オプション　メニュー生成
    @Override
    public boolean onCreateOptionsMenu(Menu menu){

    	super.onCreateOptionsMenu(menu);
    	AppUtility.log(TAG, "onCreateOptionsMenu");

        // Adds the single reset item with the stock revert icon.
        menu.add(Menu.NONE, MENU_ID1, Menu.NONE,R.string.Refresh)
        .setIcon(android.R.drawable.ic_menu_revert);

        return true;
    	
    }
    
    // メニュー項目を選択したときの処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

    	AppUtility.log(TAG, "onOptionItemSelected");
        switch (item.getItemId()) {
          case MENU_ID1:
          // リフレッシュ・・・Reset to default values
            AppUtility.log(TAG, " - Select Reset Value");
        	
          	// ListPreference.setValue persists the value but does not call onPreferenceChange, so
          	// each summary is set by hand right after.
          	lpSize.setValue("2");
            setSummary(lpSize, "2");
            
          	lpScale.setValue("1");
            setSummary(lpScale, "1");

          	lpFrameType.setValue("2");
            setSummary(lpFrameType, "2");
            
            String strParam;
        	cbpAutoSave.setChecked(true);
        	strParam = getString(R.string.pre_share_autosave_on);
            setSummary(cbpAutoSave, strParam);

            // Seek bar values are written through AlphaOptionPreference.setValue with the same
            // defaults that loadPreference reads.
            seekbar1.setValue("seekbar1", 200);
            setSummary(seekbar1, "200");
            
            seekbar2.setValue("seekbar2", 120);
            setSummary(seekbar2, "120");

    		// A reset counts as a change, even if every value was already at its default.
    		bChangeFlag = true;
        	
          break;
        default:
          break;
        }
		return false;
    }

    // シークバーの値が変更されたらサマリーを更新
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
    	
    	AppUtility.log(TAG, "onSharedPreferenceChanged");
    	AppUtility.log(TAG, " - key:"+ key);

    	// Only the two seek bar keys are handled here; the other keys get their summaries in
    	// onPreferenceChange. The new value is read back from storage, with the same defaults as
    	// loadPreference.
    	if (key.equals("seekbar1")){

        	bChangeFlag = true;

    		AlphaOptionPreference sp;
    		
        	sp = (AlphaOptionPreference) getPreferenceScreen().findPreference("seekbar1");
            setSummary(sp, String.valueOf(sharedPreferences.getInt("seekbar1", 200)));
        } else if (key.equals("seekbar2")){
        	
        	bChangeFlag = true;

        	AlphaOptionPreference sp;
    		
        	sp = (AlphaOptionPreference) getPreferenceScreen().findPreference("seekbar2");
            setSummary(sp, String.valueOf(sharedPreferences.getInt("seekbar2", 120)));
        }
	}
	
    @Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        
    	AppUtility.log(TAG, "onPreferemceChange");
    	AppUtility.log(TAG, " - key:"+ preference.getKey() +" values:"+ newValue);

    	// Returning true lets the framework store newValue, and false rejects it. For lpSize and
    	// lpScale a null value falls through to the final false.
    	if (preference == lpSize){
        	if (newValue != null){
        		AppUtility.log(TAG, " - lpSize NewValue:" + newValue);
                setSummary(preference, (String) newValue);
    			bChangeFlag = true;
            	return true;
        	}
    	} else if (preference == lpScale){
        	if (newValue != null){
        		AppUtility.log(TAG, " - lpScale NewValue:" + newValue);
                setSummary(preference, (String) newValue);
    			bChangeFlag = true;
            	return true;
        	}
    	} else if (preference == lpFrameType){
    		// This branch has no null check and always accepts the value.
    		AppUtility.log(TAG, " - lpFrameType NewValue:" + newValue);
    		setSummary(preference, (String) newValue);
    		bChangeFlag = true;
    		return true;
    	} else if (preference == cbpAutoSave){

    		AppUtility.log(TAG, " - cbpAutoSave NewValue:" + newValue);

			String summary;
			// A CheckBoxPreference passes its new state as a Boolean. Toggling it updates only the
			// summary and does not set bChangeFlag.
			if (((Boolean)newValue).booleanValue()){
            	summary = getString(R.string.pre_share_autosave_on);
			}else{
            	summary = getString(R.string.pre_share_autosave_off);
			}
        	setSummary(cbpAutoSave, summary);
            
        	return true;
        }
    	return false;
    }

	public void onSharedPreferenceChange(SharedPreferences sharedpreference, String key) {
    	AppUtility.log(TAG, "onSharedPrefenceChange");
		AppUtility.log(TAG, "key = " + key);
	}
	
    /**
     * For the lists, param is a 1-based index into the entries: for example, "2" shows a space
     * followed by entries[1]. A non-number or an out-of-range index throws. The checkbox and the
     * seek bars show param as text after a space, and any other preference is ignored.
     */
    public void setSummary(Preference preference, String param){

    	AppUtility.log(TAG, "setSummary");

    	if (preference == lpSize){
    		AppUtility.log(TAG, " - lpSize NewValue:" + param);
			CharSequence[] size = lpSize.getEntries();
			lpSize.setSummary(" " + size[Integer.parseInt(param)-1]);
			size = null;
    	} else if (preference == lpScale){
    		AppUtility.log(TAG, " - lpScale NewValue:" + param);
			CharSequence[] scale = lpScale.getEntries();
			lpScale.setSummary(" " + scale[Integer.parseInt(param)-1]);
			scale = null;
    	} else if (preference == lpFrameType){
    		AppUtility.log(TAG, " - lpFrameType NewValue:" + param);
			CharSequence[] frametype = lpFrameType.getEntries();
			lpFrameType.setSummary(" " + frametype[Integer.parseInt(param)-1]);
			frametype = null;
    	} else if (preference == cbpAutoSave){
    		AppUtility.log(TAG, " - cbpAutoSave NewValue:" + param);
    		cbpAutoSave.setSummary(" "+ param);
    	} else if (preference == seekbar1){
    		AppUtility.log(TAG, " - seekbar1 NewValue:" + param);
    		seekbar1.setSummary(" "+ param);
    	} else if (preference == seekbar2) {
    		AppUtility.log(TAG, " - seekbar2 NewValue:" + param);
    		seekbar2.setSummary(" "+ param);
    	}
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();

	     AppUtility.log(TAG, "onDestroy");

	     // Removes this activity as the change listener and drops the references to the list and
	     // checkbox items.
	     lpSize.setOnPreferenceChangeListener(null);
	     lpSize = null;
	     
	     lpScale.setOnPreferenceChangeListener(null);
	     lpScale = null;

	     lpFrameType.setOnPreferenceChangeListener(null);
	     lpFrameType = null;

	     cbpAutoSave.setOnPreferenceChangeListener(null);
	     cbpAutoSave = null;
	}

	@Override
	public void onRestart() {
		AppUtility.log(TAG, "onRestart");
		super.onRestart();

	    // Enables again the six items that onStop disabled.
	    lpSize.setEnabled(true);
	    lpScale.setEnabled(true);
	    lpFrameType.setEnabled(true);
	    cbpAutoSave.setEnabled(true);
	    
		seekbar1.setEnabled(true);
		seekbar2.setEnabled(true);
		
	}

	@Override
	public void onStop() {
		AppUtility.log(TAG, "onStop");
		super.onStop();

	    // All six items stay disabled until onRestart.
	    lpSize.setEnabled(false);
	    lpScale.setEnabled(false);
	    lpFrameType.setEnabled(false);
	    cbpAutoSave.setEnabled(false);
		
		seekbar1.setEnabled(false);
		seekbar2.setEnabled(false);
	}

    @Override
    public void onResume() {
        super.onResume();
    	AppUtility.log(TAG, "onResume");
        // The listener is active only between onResume and onPause, so seek bar summaries refresh
        // only while the screen is in front.
        getPreferenceScreen().getSharedPreferences().
            registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    	AppUtility.log(TAG, "onPause");
        getPreferenceScreen().getSharedPreferences().
            unregisterOnSharedPreferenceChangeListener(this);
    }
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Back-key events return true without going to super, so the default back handling never
        // runs. Only the key-up event finishes the activity.
        boolean bret = true;

        AppUtility.log(TAG, "dispatchKeyEvent");

        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            AppUtility.log(TAG, " - KEY:back");
            if (e.getAction() == KeyEvent.ACTION_UP) {
            	AppUtility.log(TAG, " - KEY:back:up");

                // 設定変更の有無のフラグを結果として返す
                Intent intent = new Intent();
                // The caller receives whether any setting changed during this visit.
                intent.putExtra("OPTION_CHANGE", bChangeFlag);
                setResult(RESULT_OK, intent);
                
                finish();

            }
        } else {
        	bret = super.dispatchKeyEvent(e);
        }
        
        return bret;
    }
	
}
