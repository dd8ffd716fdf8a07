/*
 * Shows a full-screen dialog that lists the ride log folder. The user can move between
 * directories, pick a .dat file, open it in RouteMapper or delete it. The constructor wires up the
 * list, the adapter and four buttons, sets the starting folder and calls refreshFilesList. That
 * method refills the shared mFiles list through ExtensionFilenameFilter and FileComparator, then
 * tells FilePickerListAdapter to redraw. Tapping a row either records mSelectedFile or opens a
 * folder, and the back key moves to the parent folder.
 */
package com.caldemex.pdash;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerDialog extends Dialog implements View.OnClickListener,
                                    AdapterView.OnItemClickListener
{
	public final static String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";
	public final static String EXTRA_FILE_PATH = "file_path";
	public final static String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";

    public int mOrient = -1;

    protected boolean mShowHiddenFiles = false;
    protected String[] acceptedFileExtensions;
    /**
     * The adapter is built over this same list, so refreshFilesList must clear and refill it in
     * place; assigning a new list would leave the adapter showing old rows.
     */
    protected ArrayList<File> mFiles;
    protected FilePickerListAdapter mAdapter;
    protected File mDirectory;
    File mSelectedFile;

    Context mContext;

	public FilePickerDialog (Context context)
	{
		// The title and fullscreen window features below are requested before setContentView,
		// because a window feature cannot be requested after content is set.
		super(context,android.R.style.Theme);
		
		mContext = context;
		
		/**
		 * Remove window title
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().setSoftInputMode (
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    setContentView (R.layout.file_picker);
	    
	    // The empty view is inflated without a parent and then added to the list's parent so that
	    // it is part of the layout; setEmptyView then shows it whenever the adapter has no rows.
	    View emptyView = getLayoutInflater().inflate(R.layout.file_picker_empty_view, null);
	    ListView lv = (ListView) findViewById(R.id.list);
	    ViewGroup vg = (ViewGroup) lv.getParent();
	    vg.addView(emptyView);
        lv.setEmptyView(emptyView);
        lv.setOnItemClickListener(this);

        mFiles = new ArrayList<File>();
        mAdapter = new FilePickerListAdapter(context, mFiles);
        lv.setAdapter(mAdapter);

		// The starting folder is the public Downloads directory, then the package name, then
		// RideLogs; it is not created here.
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				+ "/" + context.getPackageName() + "/RideLogs";
		mDirectory = new File (path);
		
		// Only ride log files are listed
		ArrayList<String> extensions = new ArrayList<String>();
        extensions.add(".dat");
        // With the single ".dat" entry, only names ending exactly in ".dat" (case-sensitive) pass
        // the filter, along with every directory.
        acceptedFileExtensions = extensions.toArray(new String[extensions.size()]);
        
        // Listing must run after the adapter is attached and mDirectory is set, since
        // refreshFilesList uses both.
        refreshFilesList();
	    
		// Set click listener for route button
	    final Button routeButton = (Button) findViewById(R.id.route_obj);
	    routeButton.setOnClickListener(this);

		// Set click listener for export button
	    final Button exportButton = (Button) findViewById(R.id.export_obj);
	    exportButton.setOnClickListener(this);

		// Set click listener for delete Button button
	    final Button deleteButton = (Button) findViewById(R.id.delete_obj);
	    deleteButton.setOnClickListener(this);
	    
		// Set click listener for cancel Button button
	    final Button cancelButton = (Button) findViewById(R.id.cancel_obj);
	    cancelButton.setOnClickListener(this);
	    
	}
	

	@Override
	public void onClick(View v) 
	{
		// Cancel calls Dialog's base back handling, which cancels the dialog, rather than this
		// class's override, which only climbs one folder.
		switch (v.getId())
		{
		case R.id.cancel_obj:
			super.onBackPressed();
			break;
		case R.id.route_obj:
			// The exists check covers a file removed after it was tapped, such as one just
			// deleted.
			if (mSelectedFile != null && mSelectedFile.exists())
			{
				// Bluetooth off
		        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		        // An enabled Bluetooth adapter has discovery stopped and is switched off before
		        // the map activity starts; a device without Bluetooth returns null and is skipped.
		        if (bta != null && bta.isEnabled())
		        {
		        	bta.cancelDiscovery();
		            bta.disable();
		        }
		        // Launch RouteMapper
				Intent i = new Intent();
				i.setClass(v.getContext(), RouteMapper.class);
				// The key has the same value as EXTRA_FILE_PATH, and the absolute path lets
				// RouteMapper open the file without knowing the log folder.
				i.putExtra("file_path", mSelectedFile.getAbsolutePath());
		        v.getContext().startActivity(i);
			}
			break;
		case R.id.delete_obj:
			if (mSelectedFile != null && mSelectedFile.exists())
			{
				mSelectedFile.delete();
				refreshFilesList();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		
        ListView listView = (ListView) parent;
        // Opening a folder clears the selection and its label, so route and delete act on files
        // only.
        mSelectedFile = (File) listView.getItemAtPosition(position);

        if (mSelectedFile != null) 
        {
            // The filter admits only directories and matching files, so a non-file entry here is a
            // directory that gets opened.
            if (mSelectedFile.isFile())
            {
                String path = mSelectedFile.getName();
                TextView tv = (TextView) findViewById(R.id.selected_file);
        		tv.setText(path);
            }
            else 
            {
                mDirectory = mSelectedFile;
                mSelectedFile = null;
                ((TextView) findViewById(R.id.selected_file)).setText("");
                refreshFilesList();
            }
        }	
	}

	
    protected void refreshFilesList()
    {
        // Clear the files ArrayList
        mFiles.clear();

        // Set filters (Only files with custom extension are allowed and also directories)
        ExtensionFilenameFilter filter = new ExtensionFilenameFilter(acceptedFileExtensions);

        // Get all files matching the filter
        File[] files = mDirectory.listFiles(filter);
        
        // null-checking
        if (files != null && files.length > 0)
        {

	        // Add the files filtered by the extension filter
	        for (File f : files)
	        {
	            // Hidden entries, which on Unix-like systems are names starting with a dot, are
	            // kept only when mShowHiddenFiles is true, and this class leaves it false.
	            if ((!f.isHidden() || mShowHiddenFiles))
	            {
	                mFiles.add(f);
	            }
	        }

            Collections.sort(mFiles, new FileComparator());
        }
        // This runs even when listFiles returned null (folder missing or unreadable) or found
        // nothing, so the cleared list still redraws and the empty view appears.
        mAdapter.notifyDataSetChanged();

    }
    

    @Override
    public void onBackPressed()
    {
        // Each back press climbs one folder, including above RideLogs; at the root getParentFile
        // is null and the key does nothing.
        if (mDirectory.getParentFile() != null)
        {
            mDirectory = mDirectory.getParentFile();
            refreshFilesList();
            return;
        }
    }

    
    /**
     * Accepts every directory so that navigation keeps working, and otherwise accepts any name
     * ending in one of the given suffixes; a null or empty suffix array accepts everything.
     */
    private class ExtensionFilenameFilter implements FilenameFilter
    {
        private String[] mExtensions;

        public ExtensionFilenameFilter(String[] extensions)
        {
            super();
            mExtensions = extensions;
        }

        public boolean accept(File dir, String filename)
        {
            // The directory test builds a File from dir and filename, because the callback
            // receives only the name.
            if(new File(dir, filename).isDirectory())
            {
                return true;
            }
            if(mExtensions != null && mExtensions.length > 0)
            {
                for(int i = 0; i < mExtensions.length; i++)
                {
                    if(filename.endsWith(mExtensions[i]))
                    {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    
    /**
     * Puts folders before files, then orders by name ignoring case, so a "Logs" folder comes
     * before "a.dat", and "B.dat" comes after "a.dat".
     */
    private class FileComparator implements Comparator<File>
    {
        public int compare(File f1, File f2)
        {
            if(f1 == f2)
            {
                return 0;
            }
            if(f1.isDirectory() && f2.isFile())
            {
                return -1;
            }
            if(f1.isFile() && f2.isDirectory())
            {
                return 1;
            }
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }

    
    /**
     * Renders each File as an icon, its name and, for files only, a rounded size; rows are reused
     * through convertView when one is offered.
     */
    private class FilePickerListAdapter extends ArrayAdapter<File>
    {
        private List<File> mObjects;

        public FilePickerListAdapter(Context context, List<File> objects)
        {
            super(context, R.layout.file_picker_list_item, android.R.id.text1, objects);
            mObjects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row;
            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.file_picker_list_item, parent, false);
            }
            else
            {
                row = convertView;
            }

            File object = mObjects.get(position);

            ImageView imageView = (ImageView) row.findViewById(R.id.file_picker_image);
            TextView textView = (TextView) row.findViewById(R.id.file_picker_text);
            TextView sizeView = (TextView) row.findViewById(R.id.file_picker_size);
            // Set single line
        	textView.setSingleLine(true);
            if(object.isFile())
            {
           		// File size
            	String entryText ;
            	String prefix = "Bytes";
            	double fsize = (double)object.length();   //bytes
            	// Sizes use decimal units and whole numbers: 1000 bytes stays "1000 Bytes", 1500
            	// becomes 1.5 and then "2 Kb", and 2,500,000 becomes "3 Mb", because %.0f rounds
            	// half up.
            	if (fsize > 1000)
            	{
            		if (fsize < 1E6){
            			prefix = "Kb"; 
            			fsize = fsize/1000;
            		}
            		else if (fsize < 1E9){
            			prefix = "Mb";
                		fsize = fsize/1E6;
            		}
            		else {
            			prefix = "Gb";
                		fsize = fsize/1E9;
            		}
            	}
            	entryText = String.format("%.0f %s", fsize, prefix);
                imageView.setImageResource(R.drawable.file);
                textView.setText(object.getName());
                sizeView.setText(entryText);
            }
            else
            {
                imageView.setImageResource(R.drawable.folder);
                textView.setText(object.getName());
                sizeView.setText("");
            }
            return row;
        }
    }


}
