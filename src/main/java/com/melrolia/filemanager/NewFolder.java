/*
 * An activity that serves both a new-folder form and a rename form, chosen by the "operate" extra.
 * onCreate reads the path, name and operation from the intent and fills the title, path label and
 * text field. It then builds a FileOperator, which the OK listener uses later together with the
 * typed text. Both buttons finish the activity.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class NewFolder extends Activity {

    private String mPath;

    private String mOperate;

    private String mNewFolder;

    private String mName;

    private EditText mEditText;

    private FileOperator mFileOperator;

    /**
     * Reads the typed name only at click time. For "newfolder" it passes mPath and that name to
     * mFileOperator.createFolder, and the activity closes afterwards in every case.
     */
    private View.OnClickListener mOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mNewFolder = mEditText.getEditableText().toString();
            if (mOperate.equals("newfolder")) {
                mFileOperator.createFolder(mPath, mNewFolder);

            } else if (mOperate.equals("rename")) {
            }
            NewFolder.this.finish();
        }
    };

    private View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewFolder.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_folder);
        ImageView okButton = (ImageView) findViewById(R.id.ok);
        ImageView cancelButton = (ImageView) findViewById(R.id.cancel);
        TextView mPathTextView = (TextView) findViewById(R.id.path_text);
        TextView mTitle = (TextView) findViewById(R.id.title);
        mEditText = (EditText) findViewById(R.id.edit_text);
        okButton.setOnClickListener(mOkListener);
        cancelButton.setOnClickListener(mCancelListener);

        // The extras keys are "path", "name" and "operate". Without extras, all three fields stay
        // null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPath = extras.getString("path");
            mName = extras.getString("name");
            mOperate = extras.getString("operate");
        }
        String s;
        if (mOperate.equals("rename")) {
            s = getString(R.string.rename_path) + mPath;
            if (mPath != null)
                mPathTextView.setText(s);
            mTitle.setText(R.string.fih_file_browser_rename_menu_txt);
            mEditText.setText(mName);
            // Selects the name up to its last period, so typing replaces the base name and keeps
            // the extension. For "notes.txt", lastIndexOf gives 5 and "notes" is selected; a name
            // with no period is selected whole.
            int period = mName.lastIndexOf(".");
            if (period < 0)
                period = mName.length();
            mEditText.setSelection(0, period);
        } else if (mOperate.equals("newfolder")) {
            s = getString(R.string.new_folder_path) + mPath;
            if (mPath != null)
                mPathTextView.setText(s);
            mTitle.setText(R.string.add_new_folder_menu);
        }
        // Built last, but used only from the OK click, which runs after onCreate returns.
        mFileOperator = new FileOperator(this);
    }

}
