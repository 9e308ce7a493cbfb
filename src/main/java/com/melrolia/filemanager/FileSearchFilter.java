/*
 * Collects a search keyword plus optional date and size limits, then returns them to the calling
 * activity as a result intent. A two-row list shows the date and size filters. Tapping a row opens
 * a single-choice dialog of presets, and its last entry opens a custom range dialog. Each choice
 * updates the shared fields startTime, endTime, startSize and endSize and the row subtitle.
 * Pressing the keyboard's action key with a non-empty keyword packs those fields into the result
 * and finishes.
 */
package com.melrolia.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.util.CDAUtils;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FileSearchFilter extends Activity {
     /**
      * Trimmed text from the search box, refreshed on every editor action before the empty check.
      */
     String keywords = null;
    /**
     * Index 0 is the date filter and index 1 the size filter. The same indices are the position
     * values passed through onItemClick, createChoiceDialog and createCustomerDialog.
     */
    private List<String> TitleList;      // title list;
    private List<String> SubTitleList;   // subtitle list
    /**
     * Units offered by both spinners in the custom size dialog. computingSize only recognises the
     * exact strings "MB" and "KB".
     */
    private List<String> SizeUnitList;   // size unit list
    private searchAdapter mAdapter;      // listview-adapter

    Activity mActivity;
    private ListView mListView;



    /**
     * Held as fields so that the date-picker listener and the OK handler, which run after
     * createCustomerDialog returns, can read and write the views of the dialog currently open.
     */
    private TextView starttime_TextView;   // show to the text about start time in customer dialog
    private TextView endtime_TextView;     // show to the text about end time in customer dialog
    private EditText startsize_EditText;   // show to the text about start size in customer dialog
    private EditText endsize_EditText;     // show to the text about end size in customer dialog

    private Calendar calendar;
    /**
     * Epoch milliseconds as a decimal string. The ALL preset sets it to "", and it stays null
     * until a date choice is made. It is sent unchanged as the "startdate"/"enddate" extras.
     */
    private String startTime;            // start time
    private String endTime;              // end time
    /**
     * Filled by the spinner listeners when the custom size dialog is shown, and read when its OK
     * button is pressed.
     */
    private String startUnit;            // start size unit
    private String endUnit;              // end size unit

    /**
     * Last accepted custom sizes, normalised without leading zeros. They prefill the size fields
     * the next time the custom dialog opens.
     */
    private String startSizeString="0";   // startsize_EditText value
    private String endSizeString="0";     // endsize_EditText value

    /**
     * Preset indices for the size dialog. They are compared directly with the index tapped in the
     * search_size list, so they follow that array's order.
     */
    private static final int ALL = 0;
    private static final int SIZE_10KB = 1;
    private static final int SIZE_100KB = 2;
    private static final int SIZE_1MB = 3;
    private static final int SIZE_5MB = 4;
    private static final int SIZE_BIGGER = 5;

    /**
     * Preset indices for the date dialog, matched against the tapped index in the search_date
     * list. Index 0 (ALL) is shared with the size presets.
     */
    private static final int RECENT_ONE_WEEK = 1;
    private static final int RECENT_TWO_WEEKS = 2;
    private static final int RECENT_ONE_MONTH = 3;
    private static final int RECENT_THREE_MONTHS = 4;

    /**
     * Byte bounds sent as "startsize"/"endsize". The value -1 means that side has no bound, which
     * is also what computingSize returns for an empty size.
     */
    private long startSize = -1;
    private long endSize = -1;
    /**
     * Scratch value holding the item to pre-check when a choice dialog opens. It is copied from
     * selectDatePosition or selectSizePosition, which remember the last confirmed choice for each
     * row.
     */
    private int selectPosition = 0;
    private int selectDatePosition = 0;
    private int selectSizePosition = 0;

    /**
     * When either flag is set, every computed end date is moved one day later. The selected end
     * day then runs up to the following midnight instead of stopping at its own midnight.
     */
    private boolean isCLoud;
    private boolean isFromCustomFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_filter);
        mActivity = this;
        //Hide the title and show the custom view
        ActionBar actionbar = getActionBar();
        // The two-argument call clears only the title bit. The single-argument call that follows
        // replaces all display options with home plus custom view.
        actionbar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        // Hides the container of the home view, so only the custom search view and the up
        // affordance remain visible.
        View home = findViewById(android.R.id.home);
        if (home != null) {
            ((View) home.getParent()).setVisibility(View.GONE);
        }
        //init actionbar view
        actionbar.setCustomView(R.layout.search_edittext);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setIcon(null);// hide ActionBar icon
        final EditText search = (EditText) findViewById(R.id.search_input);
        final ImageView image = (ImageView) findViewById(R.id.actionbar_cancel);

        // init List Data source
        initListData();
        // Read once here. computingDefaultDate and the custom date OK handler both use these flags
        // to decide whether to extend the end date by a day.
        isCLoud = getIntent().getBooleanExtra("SPINNER_CURRENT_ITEM_ISCLOUD", false);
        isFromCustomFragment = getIntent().getBooleanExtra("IS_FROM_CUSTOMFRAGMENT", false);
        // Captured once, so the custom dialog always prefills both date fields with the day this
        // activity was created, not with a previous selection.
        calendar = Calendar.getInstance();   // get Calendar by current time
        mListView = (ListView) findViewById(R.id.list_view);
        mAdapter = new searchAdapter();
        mListView.setAdapter(mAdapter);
        // listen the event for click the listview item
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only rows 0 and 1 exist, so items is always set when the adapter holds just the
                // two rows built in initListData.
                String[] items = null;
                if (position == 0) {
                    // get date to the date_strings resources
                    items = FileSearchFilter.this.getResources().getStringArray(R.array.search_date);
                } else if (position == 1) {
                    // get file size to the file_size resources
                    items = FileSearchFilter.this.getResources().getStringArray(R.array.search_size);
                }
                createChoiceDialog(position, items);
            }

        });
        search.requestFocus();
        // Keeps the keyboard visible so the user can type straight into the focused search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                // The handler does not check the action code, so any editor action from the search
                // box goes through this path.
                keywords = search.getText().toString().trim();
                if (TextUtils.isEmpty(keywords)) {
                    // Whitespace-only input is cleared and the activity stays open, with no result
                    // set.
                    search.setText(null);
                } else {
                    // Whatever filters were last set are sent. For example, after the one-week
                    // preset and no size choice, startdate and enddate carry millisecond strings
                    // and both sizes are -1.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra("keywords", keywords);
                    Bundle bundle = new Bundle();
                    bundle.putString("startdate", startTime);
                    bundle.putString("enddate", endTime);
                    bundle.putLong("startsize", startSize);
                    bundle.putLong("endsize", endSize);
                    intent.putExtras(bundle);
                    // The result goes to whichever activity started this one for a result. Going
                    // back through the home button sets no result, so the caller gets the default
                    // cancelled code.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                // Returning false lets the EditText's default action handling run as well.
                return false;
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            CharSequence  tempkeywords;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the box holds at least one character.
                tempkeywords = s;
                if (tempkeywords.length() > 0) {
                    image.setVisibility(View.VISIBLE);
                } else {
                    image.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        /// clear search input
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with length 0, which then hides this
                // button.
                search.setText(null);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
          boolean handled = false;
          switch(item.getItemId()) {
              case android.R.id.home:
                      // Leaves through the back path without calling setResult, so the caller
                      // receives a cancelled result and no filters.
                      super.onBackPressed();
                      handled = true;
                      break;
              default:
                      handled = super.onOptionsItemSelected(item);
                      break;
            }
        return handled;
    }

    /**
     * Get the data of two list
     */
    private void initListData() {
        // Both subtitles start at the "all" label, matching the unset filter fields (null dates,
        // -1 sizes).
        TitleList = new ArrayList<String>();
        SubTitleList = new ArrayList<String>();
        TitleList.add(getResources().getString(R.string.fih_file_search_date));
        TitleList.add(getResources().getString(R.string.fih_file_search_size));
        SubTitleList.add(getResources().getString(R.string.tabs_title_all));
        SubTitleList.add(getResources().getString(R.string.tabs_title_all));
        // Copied into a modifiable list, though this class only reads it.
        SizeUnitList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.search_size_unit)));
    }

    /**
     * @param position
     * @param items
     * @return void
     * @function Create a single choice Dialog
     */
    private void createChoiceDialog(final int position, final String[] items) {
        // Restores the item the user last confirmed for this row, so the dialog opens with that
        // choice checked.
        if (position == 0) {
            selectPosition = selectDatePosition;
        } else {
            selectPosition = selectSizePosition;
        }
        List<String> TempList = new ArrayList<String>(Arrays.asList(items));
        // A tap applies the choice at once. There is no OK button, and Cancel leaves every field
        // as it was.
        Dialog choiceDialog =
                new AlertDialog.Builder(FileSearchFilter.this).setTitle(TitleList.get(position)).
                setNegativeButton(android.R.string.cancel, null).
                setSingleChoiceItems(items, selectPosition, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (position == 0 || position == 1) {
                            // The last entry always opens the custom dialog. Its index is passed
                            // as oldPosition and saved as the row's selection only when that
                            // dialog's OK is accepted.
                            if (which == items.length - 1) {// the last single_choice_item to CustomerDialog
                                // get oldItem to set to Dialog
                                createCustomerDialog(position, which);
                                dialog.dismiss();// close Dialog
                                return;
                            }
                        }
                        // record oldPosition
                        if (position == 0) {
                            // Any other index is stored right away as the confirmed choice, so the
                            // next opening pre-checks it.
                            selectDatePosition = which;
                        } else {
                            selectSizePosition = which;
                        }

                        // get by which position after the DefaultDate and DefaultSize
                        if (position == 0) {
                            // The tapped index is used directly as the preset constant. For
                            // example, index 1 on the date row produces a one-week range.
                            computingDefaultDate(which);
                        } else if (position == 1) {
                            computingDefaultSize(which);
                        }

                        // get the position that you selected to update the sublist
                        SubTitleList.set(position, items[which]);
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }).create();

        choiceDialog.show();
        // Called after show(). A touch outside therefore cannot close the dialog, and only a tap
        // or Cancel does.
        choiceDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * @param position
     * @param oldPosition
     * @return void
     * @function Create a adapter Dialog   when the position is one or two, use setView
     */
    private void createCustomerDialog(final int position, final int oldPosition) {
        Context ctx;
        // Picks the dialog theme by API level. From 21 upward it wraps this activity in the app
        // style; below that it uses the action bar's themed context with a light device-default
        // theme.
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            ctx = new ContextThemeWrapper(FileSearchFilter.this, R.style.InLifeTheme);
        } else {
            ctx = FileSearchFilter.this.getActionBar().getThemedContext();
            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
        if (ctx != null ) {
        // One layout holds both the date section and the size section, and the branch below shows
        // only the one matching position.
        View view = View.inflate(ctx, R.layout.search_customer_list_item, null);
        LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.date_linearlayout);
        LinearLayout sizeLayout = (LinearLayout) view.findViewById(R.id.size_linearlayout);

         starttime_TextView = (TextView) view.findViewById(R.id.starttime_TextView);

         endtime_TextView = (TextView) view.findViewById(R.id.endtime_TextView);

         startsize_EditText = (EditText) view.findViewById(R.id.startsize_EditText);

         endsize_EditText = (EditText) view.findViewById(R.id.endsize_EditText);

        // The same yyyy-MM-dd pattern is used by the date picker text and by compareDate, so
        // anything shown here can be parsed back.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        starttime_TextView.setText(df.format(calendar.getTime()));
        endtime_TextView.setText(df.format(calendar.getTime()));
        // Sizes prefill from the last accepted custom values. The units are not restored, so the
        // spinners start on their first item.
        startsize_EditText.setText(startSizeString);
        endsize_EditText.setText(endSizeString);
        // Captured before any picking, because the date-picker listener writes startTime and
        // endTime as soon as a date is confirmed. Cancel restores these values.
        final String oldStartTime = startTime;
        final String oldEndTime = endTime;

        final Spinner start_spinner = (Spinner) view.findViewById(R.id.start_spinner);
        final Spinner end_spinner = (Spinner) view.findViewById(R.id.end_spinner);

        // Only the date text views get the picker listener. The listener tells start from end by
        // the tapped view's id.
        if (position == 0) {
            dateLayout.setVisibility(View.VISIBLE);
            sizeLayout.setVisibility(View.GONE);
            starttime_TextView.setOnClickListener(onClickListener);
            endtime_TextView.setOnClickListener(onClickListener);
        } else if (position == 1) {
            dateLayout.setVisibility(View.GONE);
            sizeLayout.setVisibility(View.VISIBLE);

            // Two separate adapter instances over the same unit list, so each spinner tracks its
            // own selection.
            final spinnerAdapter startSpinnerAdapter = new spinnerAdapter();
            final spinnerAdapter endSpinnerAdapter = new spinnerAdapter();

            start_spinner.setAdapter(startSpinnerAdapter);
            end_spinner.setAdapter(endSpinnerAdapter);

            // listen the event to get the start size unit
            start_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position parameter here shadows the outer row position. It is the
                    // spinner index.
                    startUnit = (String) startSpinnerAdapter.getItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

            // listen the event to get the end size unit
            end_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    endUnit = (String) endSpinnerAdapter.getItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });
        }

        // The OK handler uses setDialogDismiss to keep the dialog open when validation fails, and
        // to let it close when the input is accepted.
        Dialog dialog = new AlertDialog.Builder(ctx).
                setView(view).
                setTitle(TitleList.get(position)).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (position == 0) {

                            // The custom entry becomes the remembered choice even if validation
                            // below rejects the input.
                            selectDatePosition = oldPosition;
                            // Returns without setDialogDismiss, so the button's normal dismissal
                            // closes the dialog and keeps the previous dates.
                            if (TextUtils.isEmpty(starttime_TextView.getText()) && TextUtils.isEmpty(endtime_TextView.getText())) {
                                return;
                            }
                            // Shown as the subtitle, for example start text, " ~ ", then end text.
                            String data = starttime_TextView.getText() + " ~ " + endtime_TextView.getText();
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            Calendar c1 = Calendar.getInstance();
                            Calendar c2 = Calendar.getInstance();
                            try {
                                c1.setTime(df.parse(starttime_TextView.getText().toString()));
                                c2.setTime(df.parse(endtime_TextView.getText().toString()));
                            } catch (ParseException e) {
                               e.printStackTrace();
                            }
                            // Each side is parsed to midnight, so only whole days are compared.
                            // Equal days give 0, which is accepted as a one-day range.
                            int result = compareDate(starttime_TextView.getText().toString(),
                                    endtime_TextView.getText().toString());

                            if (result < 0) { // negative: start day is after end day
                                ToastUtil.showToast(mActivity, R.string.fih_file_search_date_wrong);
                                // The flag is cleared so the automatic dismissal after this click
                                // leaves the dialog open for correction.
                                setDialogDismiss(dialog, false);
                            } else {
                                // for cloud or CustomFragment searches the end calendar gets one more day
                                int date = (isCLoud || isFromCustomFragment) ? 1 : 0;
                                // A lenient Calendar rolls day-of-month past the month end into
                                // the next month. For example, the last day of a month plus 1
                                // becomes the 1st of the following month.
                                c2.set(Calendar.DAY_OF_MONTH, c2.get(Calendar.DAY_OF_MONTH) + date);
                                // Recomputed from the text fields, overwriting any value the date
                                // picker stored while the dialog was open.
                                startTime = Long.toString(c1.getTimeInMillis());
                                endTime = Long.toString(c2.getTimeInMillis());
                                SubTitleList.set(position, data);
                                mAdapter.notifyDataSetChanged();
                                setDialogDismiss(dialog, true);
                            }
                        } else if (position == 1) {// when the position is 1, should return the [start size  end size]
                            // As with dates, the custom entry is remembered before the input is
                            // checked.
                            selectSizePosition = oldPosition;
                            // At least one bound is required. Both fields empty shows a toast and
                            // keeps the dialog open.
                            if (TextUtils.isEmpty(startsize_EditText.getText()) && TextUtils.isEmpty(endsize_EditText.getText())) {
                                ToastUtil.showToast(mActivity, R.string.fih_file_search_size_toast);
                                setDialogDismiss(dialog, false);
                            } else {

                                if (!TextUtils.isEmpty(startsize_EditText.getText().toString())) {
                                    // remove the useless data, such as 0229 -> 229, +22 -> 22
                                    startSizeString = "" + Long.parseLong(startsize_EditText.getText().toString());
                                } else {
                                    startSizeString = startsize_EditText.getText().toString();
                                }
                                if (!TextUtils.isEmpty(endsize_EditText.getText().toString())) {
                                    endSizeString = "" + Long.parseLong(endsize_EditText.getText().toString());
                                } else {
                                    endSizeString = endsize_EditText.getText().toString();
                                }
                                // computing size and set to display( 1MB) for example
                                startSize = computingSize(startsize_EditText.getText().toString(), startUnit);
                                endSize = computingSize(endsize_EditText.getText().toString(), endUnit);
                           
                                // An empty end field means no upper bound. The range is accepted
                                // without comparing the two sides, and the subtitle reads like
                                // "5MB ~ ".
                                if (endSize == -1) {
                                    String data = startSizeString + startUnit + " ~ ";
                                    SubTitleList.set(position, data);
                                    mAdapter.notifyDataSetChanged();
                                    setDialogDismiss(dialog, true);
                                } else if (startSize <= endSize) {
                                    String data = "";
                                    // Start is empty here, so only the upper bound is shown.
                                    if (startSize == -1) {
                                        data =" ~ " + endSizeString + endUnit;
                                    } else {
                                        data = startSizeString + startUnit + " ~ " + endSizeString + endUnit;
                                    }
                                    SubTitleList.set(position, data);
                                    mAdapter.notifyDataSetChanged();
                                    setDialogDismiss(dialog, true);
                                } else {
                                    ToastUtil.showToast(mActivity, R.string.fih_file_search_size_toast);
                                    setDialogDismiss(dialog, false);
                                }
                            }
                        }
                    }
                }).
                setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Undoes any times the date picker wrote while this dialog was open. Sizes
                        // and units are only committed on OK, so they need no restore.
                        startTime = oldStartTime;
                        endTime = oldEndTime;
                        // Sets the flag back to true in case a failed OK left it false, so this
                        // Cancel can close the dialog.
                        setDialogDismiss(dialog, true);
                    }
                }).create();
        dialog.show();
        // Outside touches are ignored, so the dialog ends only through its buttons.
        dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * @return a value greater than 0 if the start day is before the end day; 0 if they are equal;
     *         a value less than 0 if the start day is after the end day
     */
    private int compareDate(String dateString1, String dateString2) {
        // A parse failure leaves result at 0, the same value as equal dates, so callers treat
        // unparsable text as an accepted range.
        int result = 0;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        try {
            c1.setTime(df.parse(dateString1));
            c2.setTime(df.parse(dateString2));
            result = c2.compareTo(c1); //Return 0 if this is equals; a value less than 0 if this is before the Calendar provided; and a value greater than 0 if this is after the Calendar provided.
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Computes the start and end time for a preset date range.
     * For cloud or CustomFragment searches the end calendar gets one more day.
     * @param recentDate
     * @return void
     */
    private void computingDefaultDate(int recentDate) {
        Calendar ca = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // 1 adds a day to the end so the chosen end day is included up to the next midnight; 0
        // ends at today's midnight.
        int date = (isCLoud ||isFromCustomFragment) ? 1 : 0;
        switch (recentDate) {
            case ALL:
                // Empty strings, not null, mark the unbounded date range after this preset.
                startTime = ""; // all file  "" and ""
                endTime = "";
                break;
            case RECENT_ONE_WEEK:
                try {
                    // Formatting then parsing drops the time of day, leaving both calendars at
                    // local midnight today.
                    ca.setTime(df.parse(df.format(new Date())));
                    endCalendar.setTime(df.parse(df.format(new Date())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Example: with the extra day, the end becomes tomorrow's midnight, so files
                // changed today fall inside the range.
                endCalendar.set(Calendar.DAY_OF_MONTH, ca.get(Calendar.DAY_OF_MONTH) + date);
                endTime = Long.toString(endCalendar.getTimeInMillis());
                // The Calendar is lenient, so a negative day rolls into the previous month. For
                // example, the 3rd minus 7 becomes the 27th of a 31-day previous month.
                ca.set(Calendar.DAY_OF_MONTH, ca.get(Calendar.DAY_OF_MONTH) - 7);
                startTime =  Long.toString(ca.getTimeInMillis());
                break;
            case RECENT_TWO_WEEKS:
                try {
                    ca.setTime(df.parse(df.format(new Date())));
                    endCalendar.setTime(df.parse(df.format(new Date())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                endCalendar.set(Calendar.DAY_OF_MONTH, ca.get(Calendar.DAY_OF_MONTH) + date);
                endTime = Long.toString(endCalendar.getTimeInMillis());
                ca.set(Calendar.DAY_OF_MONTH, ca.get(Calendar.DAY_OF_MONTH) - 14);
                startTime =  Long.toString(ca.getTimeInMillis());
                break;
            case RECENT_ONE_MONTH:
                try {
                    ca.setTime(df.parse(df.format(new Date())));
                    endCalendar.setTime(df.parse(df.format(new Date())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                endCalendar.set(Calendar.DAY_OF_MONTH, ca.get(Calendar.DAY_OF_MONTH) + date);
                endTime = Long.toString(endCalendar.getTimeInMillis());
                // Subtracting from MONTH lets Calendar normalise across years. For example,
                // January minus 1 becomes December of the year before. A day that does not exist
                // in the target month is clamped to the last day of that month.
                ca.add(Calendar.MONTH, -1);
                startTime = Long.toString(ca.getTimeInMillis());
                break;
            case RECENT_THREE_MONTHS:
                try {
                    ca.setTime(df.parse(df.format(new Date())));
                    endCalendar.setTime(df.parse(df.format(new Date())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                endCalendar.set(Calendar.DAY_OF_MONTH, ca.get(Calendar.DAY_OF_MONTH) + date);
                endTime = Long.toString(endCalendar.getTimeInMillis());
                // Same normalisation as the one-month case, three months back from today's
                // midnight.
                ca.add(Calendar.MONTH, -3);
                startTime = Long.toString(ca.getTimeInMillis());
                break;
        }
    }

    /**
     * Computes the start and end size for a preset size range.
     * @param files_size
     * @return void
     */
    private void computingDefaultSize(int files_size) {
        // Worked bounds: 10KB gives -1 to 10240, 100KB gives 10240 to 102400, 1MB gives 102400 to
        // 1048576, 5MB gives 1048576 to 5242880, and bigger gives 5242880 to -1.
        switch (files_size) {
            case ALL:
                startSize = -1;
                endSize = -1;
                break;
            case SIZE_10KB:
                // A null size makes computingSize return -1, which leaves this side unbounded.
                startSize = computingSize(null, "KB");
                endSize = computingSize("10", "KB");
                break;
            case SIZE_100KB:
                startSize = computingSize("10", "KB");
                endSize = computingSize("100", "KB");
                break;
            case SIZE_1MB:
                startSize = computingSize("100", "KB");
                endSize = computingSize("1", "MB");
                break;
            case SIZE_5MB:
                startSize = computingSize("1", "MB");
                endSize = computingSize("5", "MB");
                break;
            case SIZE_BIGGER:
                startSize = computingSize("5", "MB");
                // The unit is ignored because the size is null, so the end is -1 and open-ended.
                endSize = computingSize(null, "KB");
                break;
        }
    }

    /**
     * @param size
     * @param unit
     * @return the real size with the unit
     */
    private long computingSize(String size, String unit) {
        // -1 is returned for an empty or null size, and also for a unit that is not exactly "MB"
        // or "KB".
        long newsize = -1;
        if (!TextUtils.isEmpty(size)) {
            if (unit.equals("MB")) {
                // Example: "5" gives 5242880. The multiplication is not range-checked, so a number
                // above Long.MAX_VALUE / 1048576 would wrap.
                newsize =Long.parseLong(size) * 1024 * 1024;
            } else if (unit.equals("KB")) {
                newsize = Long.parseLong(size) * 1024;
            }
        }
        return newsize;
       
    }

    /**
     * @param dialog
     * @param show
     * @return
     * @function Make the dialog can dismiss when the dialog is enter
     */
    private void setDialogDismiss(DialogInterface dialog, boolean show) {
        // Controls whether the AlertDialog's automatic dismissal after a button click takes
        // effect.
        try {
            // Reads the private mShowing flag declared on the dialog class's superclass. A false
            // value makes the following dismissal treat the dialog as not showing, so it stays on
            // screen. Any reflection failure is only printed, and the dialog then closes as usual.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, show);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds the two filter rows, with the title from TitleList and the current choice from
     * SubTitleList.
     */
    private class searchAdapter extends BaseAdapter {
        /**
         * A single field that each getView call overwrites; the holder that belongs to a row lives
         * in that row's view tag.
         */
        ViewHolder holder;

        public searchAdapter() {  }

        @Override
        public int getCount() {
            return SubTitleList.size();
        }

        @Override
        public Object getItem(int position) {
            return SubTitleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is passed in, and caches the two TextViews in the
            // view tag so later calls skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(FileSearchFilter.this).inflate(R.layout.search_file_list_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(TitleList.get(position));
            holder.subtitle.setText(SubTitleList.get(position));
            return convertView;
        }

         class ViewHolder {
            TextView title;
            TextView subtitle;
        }

    }

    /* provide data to spinner*/
    private class spinnerAdapter extends BaseAdapter {
        /**
         * Supplies the size units to both custom-dialog spinners. BaseAdapter's default dropdown
         * view also comes from getView.
         */
        ViewHolder holder;

        @Override
        public int getCount() {
            return SizeUnitList.size();
        }

        @Override
        public Object getItem(int position) {
            return SizeUnitList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(FileSearchFilter.this).inflate(R.layout.search_spinner_item, parent, false);
                holder = new ViewHolder();
                holder.size_unit = (TextView) convertView.findViewById(R.id.size_unit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.size_unit.setText(SizeUnitList.get(position));
            return convertView;
        }
        
        class ViewHolder {
            TextView size_unit;
        }
    }

    /**
     * change the time  当点击设置日期时弹出日期选择器
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(final View v) {
            Context ctx;
            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                ctx = new ContextThemeWrapper(FileSearchFilter.this, R.style.InLifeTheme);
            } else {
                ctx = FileSearchFilter.this.getActionBar().getThemedContext();
                ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
            }

            //search date -- start and end
            final Calendar c = Calendar.getInstance();
            // A new picker dialog is built on each tap of a date field, always starting at today's
            // date.
            View view = View.inflate(ctx, R.layout.searchfilter_datepick, null);
            final DatePicker datePicker = (DatePicker)view.findViewById(R.id.searchdate);
            datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            // There is no Cancel button. Backing out leaves both the times and the text views
            // unchanged.
            Dialog dialog = new AlertDialog.Builder(ctx).setView(view).setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                    @Override
            public void onClick(DialogInterface dialog, int which) {
                // set(year, month, day) keeps the current time of day. The format and parse step
                // below then truncates it to midnight.
                c.set(datePicker.getYear(), datePicker.getMonth(),datePicker.getDayOfMonth());
                try {
                     // Ensure the starttime and endtime in the format that is formated
                    c.setTime(df.parse(df.format(c.getTime())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The tapped view decides whether the start or the end is written. Both are stored
                // at once, which is why the custom dialog's Cancel restores them.
                switch(v.getId()) {
                    case R.id.starttime_TextView:
                        StringBuffer start  =  new  StringBuffer();
                        // DatePicker months start at 0, hence the +1. Zero padding keeps the text
                        // in yyyy-MM-dd so the OK handler can parse it.
                        start.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
                        startTime = Long.toString(c.getTimeInMillis());
                        starttime_TextView.setText(start);
                        break;
                   case R.id.endtime_TextView:
                        StringBuffer end  =  new  StringBuffer();
                        end.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
                        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
                        // Stored without the one-day cloud extension. That is applied later by the
                        // custom dialog's OK handler.
                        endTime = Long.toString(c.getTimeInMillis());
                        endtime_TextView.setText(end);
                        break;
                            default:
                                break;
                }
            }
        }).create();

            // Outside touches keep their default behaviour here, unlike the other dialogs in this
            // class.
            dialog.show();
            }
                
    };
}
