/*
 * Full-screen dialog that lists installed skins as checkboxes and skin archives as buttons,
 * rebuilding both lists from the supervisor's data. Each generated view gets an ID made from its
 * list index: skin index plus 200, archive index plus 300. onClick turns the ID back into an
 * index. Pressing an archive button asks the supervisor to install that archive, prepare the skins
 * again and rebuild the checkbox list. Toggling any checkbox rebuilds mNotChecked from every
 * checkbox, keyed by the first path segment of each skin.
 */
package com.caldemex.pdash;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class SkinManager extends Dialog implements View.OnClickListener
{
	private Supervisor mSupervisor;
	public int mOrient = -1;
	private Context mContext;
	/**
	 * ID bases for the two view kinds. Since onClick treats any ID at or above ArchiveIDs as an
	 * archive, skin IDs stay in their own range only while there are fewer than 100 skins.
	 */
	static final int SkinIDs = 200;
	static final int ArchiveIDs = 300;
	
	public SkinManager(Context context, Supervisor supervisor)
	{
		super(context, android.R.style.Theme);
	    mSupervisor = supervisor;
	    mContext = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.skinmanager);
		
		LoadInstalledSkinsList();
		LoadSkinArchivesList();
	}	
    
    /**
     * The archive range is tested first because both ranges are open-ended upward. For example, ID
     * 302 installs archive 2, while ID 205 rescans every checkbox, not just checkbox 5.
     */
    public void onClick(View v)
    {
    	int id = v.getId();
    	if(id >= ArchiveIDs)
    	{
    		mSupervisor.InstallSkinArchive(id - ArchiveIDs);
    		mSupervisor.PrepareSkins();
    		LoadInstalledSkinsList();
    	}
    	else if(id >= SkinIDs)
    	{
   			UpdateCheckList(true);
    	}
    }
    
    /**
     * With reset true the map is cleared first, so it ends up holding exactly the skins whose
     * boxes are unchecked. Each key is the text before the first '/', the same string
     * LoadInstalledSkinsList used as the checkbox label.
     */
    void UpdateCheckList(boolean reset)
    {
    	int i, id;
    	String fname[];
    	
		if(reset)
			mSupervisor.mNotChecked.clear();

		for(i = 0; i < mSupervisor.mSkins.size(); i++)
		{
			id = i + SkinIDs;
			CheckBox chk = (CheckBox)findViewById(id);
			if(chk.isChecked() == false)
			{
		    	fname = mSupervisor.mSkins.get(i).split("\\/");
			    if(fname.length != 0)
	    		       mSupervisor.mNotChecked.put(fname[0], 0);
		   }
		}
    }

    public void LoadSkinArchivesList()
    {
    	Button archiveBut;
		int i;
    	String fname[];
		LinearLayout l = (LinearLayout)findViewById(R.id.archives_obj);
		
		l.removeAllViews();

		if(mSupervisor.mArchives != null)
		{
			for(i = 0; i < mSupervisor.mArchives.length; i++)
			{
				// A button is labelled with the archive name up to its first dot, so "Night.zip"
				// shows as "Night".
				fname = mSupervisor.mArchives[i].split("\\.");
				if(fname.length != 0)
				{
					archiveBut = new Button(mContext);
					archiveBut.setId(i + ArchiveIDs);
					archiveBut.setText(fname[0]);
					archiveBut.setTextColor(Color.WHITE);
					archiveBut.setTextSize(22.0f);
					archiveBut.setOnClickListener(this);
					archiveBut.setLayoutParams(new 
							LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
													  LayoutParams.WRAP_CONTENT));
					l.addView(archiveBut);
				}
			}
		}
    }

    public void LoadInstalledSkinsList()
    {
    	CheckBox skinCB;
		int i;
    	String fname[];
		LinearLayout l = (LinearLayout)findViewById(R.id.installed_obj);
		
		l.removeAllViews();

		if(mSupervisor.mSkins != null)
		{
			for(i = 0; i < mSupervisor.mSkins.size(); i++)
			{
		    	fname = mSupervisor.mSkins.get(i).split("\\/");
			    if(fname.length != 0)
				{
			    	skinCB = new CheckBox(mContext);
			    	// A box starts checked unless its name is already in mNotChecked, so
			    	// rebuilding the list after an install keeps earlier choices.
			    	skinCB.setChecked(mSupervisor.mNotChecked.containsKey(fname[0]) == false);
			    	skinCB.setId(i + SkinIDs);
					skinCB.setText(fname[0]);
					skinCB.setTextColor(Color.WHITE);
					skinCB.setTextSize(22.0f);
					skinCB.setOnClickListener(this);
			    	skinCB.setLayoutParams(new 
							LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
													  		  LayoutParams.WRAP_CONTENT));
					l.addView(skinCB);
				}
			}
		}
    }
}
