/*
 * Shows the event history as a date-sectioned, paged list backed by a HistoryDataSource kept in
 * RuntimeStorage, so the loaded entries outlive any one instance of this fragment. The data source
 * calls back into updateFinished and exportFinished, which advance the adapter's paging and show
 * export results. Menu items refresh, set a date range through two chained date pickers, pick
 * event types, clear filters or start an export. The picker dialogs hand results back by calling
 * this fragment's onActivityResult directly with a request code. A tapped entry opens in a child
 * fragment tagged EVENT_FRAGMENT when one exists, otherwise in OneEventActivity.
 */
package com.zenleza.pandora;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleza.pandora.common.Logger;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.data.HistoryDataSource;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListFragment extends Fragment implements
        HistoryDataSource.HistoryUpdateListener,
        HistoryDataSource.HistoryExportListener
{
    /**
     * Request codes for onActivityResult; the date picker also receives its code as the "type"
     * argument to choose its title.
     */
    private static final int DIALOG_DATE_FROM = 1;
    private static final int DIALOG_DATE_TO = 2;
    private static final int DIALOG_FILTERS = 3;
    /**
     * Static so the selection survives re-creation of the fragment; -1 means nothing is selected.
     * Only item taps in two-pane mode and a newly created data source change it.
     */
    private static int selectedEntryIndex = -1;

    private AmazingListView mListView;
    private OneEventFragment mEventFragment;
    private HistoryDataSource mDataSource;
    private HistoryAdapter mAdapter;
    /**
     * True once entries are loaded or being loaded, so onStart does not start another full reload.
     */
    private boolean mLoaded;
    private ProgressDialog mExportProgressDialog;

    /**
     * Last chosen range, with months zero-based as in Calendar; each picker opens on these values.
     */
    private int mFromYear;
    private int mFromMonth;
    private int mFromDay;
    private int mToYear;
    private int mToMonth;
    private int mToDay;

    /**
     * The data source is handed this same list object as eventFilterTypes, so refilling it also
     * changes the data source's filter.
     */
    private ArrayList<Integer> mSelectedFilters;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_history, container, false);

        mAdapter = new HistoryAdapter();

        mListView = (AmazingListView) contentView.findViewById(R.id.listView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        // The pinned header is filled by configurePinnedHeader as the list scrolls.
        mListView.setPinnedHeaderView(inflater.inflate(R.layout.view_history_section_header, mListView, false));
        mListView.setLoadingView(inflater.inflate(R.layout.view_loading_more, null));
        mListView.setAdapter(mAdapter);
        mListView.setScrollbarFadingEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for a position past the last entry, and showEvent then does
                // nothing.
                final JSONObject entry = mAdapter.getItem(position);

                // The index is kept only in two-pane mode, where getAmazingView highlights it and
                // onStart replays the click.
                if (RuntimeStorage.showTwoPanes) {
                    HistoryListFragment.selectedEntryIndex = position;
                }

                showEvent(entry);
            }
        });

        // Paging starts from page 0; telling the adapter more pages may follow lets it request
        // them through onNextPageRequested.
        mAdapter.setInitialPage(0);
        mAdapter.notifyMayHaveMorePages();

        return contentView;
    }

    /**
     * Without a child event fragment the entry is passed to a new activity as its JSON text. With
     * one, the fragment is updated in place and the list is redrawn so the highlighted row follows
     * selectedEntryIndex.
     */
    private void showEvent(JSONObject entry) {
        if (entry != null) {
            if (mEventFragment == null) {
                Logger.infoLog(this, "Event fragment is null");
                Intent intent = new Intent(getActivity(), OneEventActivity.class);
                intent.putExtra("entry", entry.toString());
                startActivity(intent);
            } else {
                Logger.infoLog(this, "Event fragment is NOT NULL");
                mEventFragment.setEntry(entry);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Both ends of the date range start at today's date until the user picks others.
        Calendar calendar = Calendar.getInstance();

        mFromYear = calendar.get(Calendar.YEAR);
        mToYear = mFromYear;
        mFromMonth = calendar.get(Calendar.MONTH);
        mToMonth = mFromMonth;
        mFromDay = calendar.get(Calendar.DAY_OF_MONTH);
        mToDay = mFromDay;

        // An existing shared data source already holds entries, so this instance only shows them.
        // A new one starts empty, so any earlier selection index is cleared and onStart loads it.
        mDataSource = RuntimeStorage.historyDataSource;

        if (mDataSource == null) {
            HistoryListFragment.selectedEntryIndex = -1;
            mLoaded = false;
            mDataSource = new HistoryDataSource();
            RuntimeStorage.historyDataSource = mDataSource;
        } else {
            mLoaded = true;
        }

        // The listeners now point at this instance, replacing any set by an earlier one.
        mDataSource.setUpdateListener(this);
        mDataSource.setExportListener(this);

        mSelectedFilters = new ArrayList<>();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Looked up on each start because the child fragment exists only in the two-pane layout;
        // otherwise this stays null.
        mEventFragment = (OneEventFragment) getChildFragmentManager().findFragmentByTag("EVENT_FRAGMENT");

        if (!mLoaded) {
            mLoaded = true;
            // First start: clear and load from the first page.
            update();
        } else {
            if (HistoryListFragment.selectedEntryIndex != -1) {
                // Replays the stored tap through onItemClick, so the event pane shows the same
                // entry again.
                mListView.performItemClick(null, HistoryListFragment.selectedEntryIndex, 0);
            }

            // A load begun before re-creation is still running, so the loading row stays until
            // updateFinished arrives.
            if (mDataSource.isUpdating()) {
                mAdapter.notifyMayHaveMorePages();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mLoaded = false;
        // The data source lives on in RuntimeStorage, so its callbacks must stop reaching this
        // destroyed instance.
        mDataSource.setUpdateListener(null);
        mDataSource.setExportListener(null);
        if (mExportProgressDialog != null) {
            mExportProgressDialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        if (itemId == R.id.refreshItem) {
            update();
        } else if (itemId == R.id.filterByDateItem) {
            showFromDateFilter();
        } else if (itemId == R.id.filterByTypeItem) {
            // The picker gets the current selection to pre-check, and its OK button reports back
            // as DIALOG_FILTERS.
            DialogFragment newFragment = new FilterPickerFragment();
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("indexes", mSelectedFilters);
            newFragment.setArguments(bundle);
            newFragment.setTargetFragment(this, DIALOG_FILTERS);
            newFragment.show(getActivity().getSupportFragmentManager(), "filterPicker");
        } else if (itemId == R.id.clearFiltersItem) {
            // Resets the fields that the date and type pickers set, then reloads without them.
            mDataSource.startTime = 0;
            mDataSource.endTime = 0;
            mDataSource.eventFilterTypes = null;

            update();
        } else if (itemId == R.id.exportItem) {
            // The spinner cannot be cancelled; only exportFinished dismisses it.
            mExportProgressDialog = new ProgressDialog(getActivity());
            mExportProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mExportProgressDialog.setMessage(getString(R.string.export_progress));
            mExportProgressDialog.setCancelable(false);
            mExportProgressDialog.show();

            mDataSource.exportHistory();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Empties the data and paging state first so the list clears at once. update(true) then starts
     * a fresh load, while later pages come from update(false) in onNextPageRequested.
     */
    private void update() {
        mDataSource.clear();
        mAdapter.resetPage();
        mAdapter.notifyMayHaveMorePages();
        mAdapter.notifyDataSetChanged();
        mDataSource.update(true);
    }

    @Override
    public void updateFinished(boolean success) {
        synchronized (this) {
            mAdapter.nextPage();

            if (mDataSource.lastPage) {
                mAdapter.notifyNoMorePages();
            } else {
                mAdapter.notifyMayHaveMorePages();
            }

            if (!success) {
                Toast.makeText(getActivity(), getString(R.string.toast_unable_get_history), Toast.LENGTH_SHORT).show();
                // A failed load always stops further page requests, even if lastPage was false.
                mAdapter.notifyNoMorePages();
            }

            mAdapter.notifyDataSetChanged();

            // In two-pane mode with nothing selected yet, the first entry is opened. The click
            // sets selectedEntryIndex to 0, so later pages do not repeat it.
            if (mDataSource.entries.size() != 0 && mEventFragment != null && HistoryListFragment.selectedEntryIndex == -1) {
                mListView.performItemClick(null, 0, 0);
            }
        }
    }

    @Override
    public void exportFinished(final JSONObject result) {
        // Export is started only from the export menu item, which creates this dialog first. An
        // export started by an earlier instance of this fragment finishes here without one.
        if (mExportProgressDialog != null) {
            mExportProgressDialog.dismiss();
            mExportProgressDialog = null;
        }

        // A null result means the export failed; otherwise its "url" and "expire_days" fields fill
        // the dialog.
        if (result != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.send_exported_report, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent
                                .putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.history_report_email_subject));
                        // The link to the exported report is sent as the message body; a missing
                        // "url" throws and nothing is sent.
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, result.getString("url"));

                        HistoryListFragment.this.startActivity(Intent.createChooser(emailIntent,
                                getString(R.string.send_report_intent_title)));
                    } catch (Exception ignored) {}
                }
            });
            builder.setNeutralButton(R.string.open_exported_report, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getString("url")));
                        startActivity(openIntent);
                    } catch (Exception ignored) {}
                }
            });
            builder.setTitle(R.string.export_finished_title);

            try {
                // If "expire_days" is missing or not a number, the dialog is shown without a
                // message.
                int days = result.getInt("expire_days");
                builder.setMessage(String.format(Locale.US, getString(R.string.export_finished_days_message), days));
            } catch (Exception ignored) { }

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Toast.makeText(getActivity(), R.string.toast_unable_to_export, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the start-date picker is opened here; its result in onActivityResult opens the end-date
     * picker.
     */
    private void showFromDateFilter() {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", DIALOG_DATE_FROM);
        bundle.putInt("year", mFromYear);
        bundle.putInt("month", mFromMonth);
        bundle.putInt("day", mFromDay);
        newFragment.setArguments(bundle);
        newFragment.setTargetFragment(this, DIALOG_DATE_FROM);
        newFragment.show(getActivity().getSupportFragmentManager(), "datePickerFrom");
    }

    private void showToDateFilter() {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", DIALOG_DATE_TO);
        bundle.putInt("year", mToYear);
        bundle.putInt("month", mToMonth);
        bundle.putInt("day", mToDay);
        newFragment.setArguments(bundle);
        newFragment.setTargetFragment(this, DIALOG_DATE_TO);
        newFragment.show(getActivity().getSupportFragmentManager(), "datePickerTo");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DIALOG_DATE_FROM) {
            // The current values serve as defaults if the Intent lacks a field.
            mFromYear = data.getIntExtra("year", mFromYear);
            mFromMonth = data.getIntExtra("month", mFromMonth);
            mFromDay = data.getIntExtra("day", mFromDay);

            // Chains to the end date, so the range is applied only after both dates are picked.
            showToDateFilter();
        } else if (requestCode == DIALOG_DATE_TO) {
            mToYear = data.getIntExtra("year", mToYear);
            mToMonth = data.getIntExtra("month", mToMonth);
            mToDay = data.getIntExtra("day", mToDay);

            // Each date becomes midnight at the start of that day in the default time zone,
            // divided by 1000 to give seconds. Choosing today for both ends gives equal start and
            // end values.
            mDataSource.startTime = new GregorianCalendar(mFromYear, mFromMonth, mFromDay).getTimeInMillis() / 1000L;
            mDataSource.endTime = new GregorianCalendar(mToYear, mToMonth, mToDay).getTimeInMillis() / 1000L;

            update();
        } else if (requestCode == DIALOG_FILTERS) {
            // The picker's list is copied into mSelectedFilters rather than kept, so the list
            // object the data source holds stays the same.
            ArrayList<Integer> filters = data.getIntegerArrayListExtra("filters");
            mSelectedFilters.clear();
            mSelectedFilters.addAll(filters);

            // An empty selection is stored as null rather than as an empty list.
            if (mSelectedFilters.size() == 0) {
                mDataSource.eventFilterTypes = null;
            } else {
                mDataSource.eventFilterTypes = mSelectedFilters;
            }

            update();
        }
    }

    /**
     * Date picker dialog that returns the chosen date through its target fragment's
     * onActivityResult, using the request code from its "type" argument.
     */
    @SuppressLint("ValidFragment")
    public static final class DatePickerFragment
            extends DialogFragment
            implements DatePickerDialog.OnDateSetListener
    {
        private int mId;
        private int mYear;
        private int mMonth;
        private int mDay;
        private boolean mCancelled = false;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The starting date and request code come from the arguments set by showFromDateFilter
            // or showToDateFilter.
            mId = getArguments().getInt("type");
            mYear = getArguments().getInt("year");
            mMonth = getArguments().getInt("month");
            mDay = getArguments().getInt("day");

            return new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // mId is already set here because DialogFragment creates the dialog before it creates
            // the view.
            if (mId == DIALOG_DATE_FROM) {
                getDialog().setTitle(R.string.from_date_dialog_title);
            } else {
                getDialog().setTitle(R.string.to_date_dialog_title);
            }

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Only stores the date; it is sent when the dialog is dismissed.
            mYear = year;
            mMonth = month;
            mDay = day;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // A cancelled dialog calls onCancel before onDismiss, so only a confirmed date reaches
            // the target fragment. A dismissal without onDateSet reports the initial date
            // unchanged. A target that is no longer added, as after the activity is re-created,
            // gets nothing.
            if (!mCancelled && getTargetFragment().isAdded()) {
                // The result code 1 is not checked by HistoryListFragment.onActivityResult.
                getTargetFragment().onActivityResult(mId, 1,
                        new Intent()
                            .putExtra("year", mYear)
                            .putExtra("month", mMonth)
                            .putExtra("day", mDay)
                );
            }

            super.onDismiss(dialog);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Read by onDismiss, which runs after this, to suppress the result.
            mCancelled = true;
            super.onCancel(dialog);
        }
    }

    /**
     * Multi-choice dialog of event types built from two resource arrays that match by position:
     * one holds the titles shown and the other the integer values stored as filters.
     */
    @SuppressLint("ValidFragment")
    public static final class FilterPickerFragment
            extends DialogFragment
    {
        private ArrayList<Integer> mSelectedIndexes;
        private ArrayList<Integer> mAvailableIndexes;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mSelectedIndexes = new ArrayList<>();
            mAvailableIndexes = new ArrayList<>();

            final ArrayList<Integer> currentFilters = getArguments().getIntegerArrayList("indexes");
            final ArrayList<Boolean> selectedItems = new ArrayList<>();

            // Position i in this array matches row i of history_event_filters_titles, and its
            // value is what goes into the filter list.
            final int[] arr = getResources().getIntArray(R.array.history_event_filters_indexes);

            for (int i = 0; i < arr.length; i++) {
                final Integer val = arr[i];

                mAvailableIndexes.add(val);

                if (currentFilters.contains(val)) {
                    // Inserting at i always appends, because one value is added per loop pass.
                    selectedItems.add(i, true);
                    mSelectedIndexes.add(val);
                } else {
                    selectedItems.add(i, false);
                }
            }

            // setMultiChoiceItems takes a primitive boolean array, so the list is copied into one.
            final boolean[] selection = new boolean[selectedItems.size()];
            int index = 0;

            for (Boolean b : selectedItems) {
                selection[index] = b;
                index++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setTitle(R.string.history_filter_title)
                    .setMultiChoiceItems(R.array.history_event_filters_titles, selection, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            if (isChecked) {
                                // The list holds values, not row positions; for example, with
                                // values [4, 7], checking row 1 adds 7.
                                mSelectedIndexes.add(mAvailableIndexes.get(which));
                            } else if (mSelectedIndexes.contains(mAvailableIndexes.get(which))) {
                                // The argument is an Integer, so this removes that value and not
                                // the element at that position.
                                mSelectedIndexes.remove(mAvailableIndexes.get(which));
                            }
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Only OK reports the selection; an empty list tells the fragment to
                            // drop the type filter.
                            getTargetFragment().onActivityResult(DIALOG_FILTERS, 1,
                                    new Intent().putExtra("filters", mSelectedIndexes));
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel closes the dialog without reporting, so the current filters stay
                        // as they were.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Flattens the data source's date-keyed sections, in the order of its dates list, into one run
     * of positions. With dates [A, B] holding 3 and 2 entries, positions 0 to 2 are in A and 3 to
     * 4 are in B.
     */
    private class HistoryAdapter
            extends AmazingAdapter
    {
        @Override
        public int getCount() {
            // Sums every section in the map, without going through the dates list.
            int count = 0;

            for (ArrayList<JSONObject> sectionEntries :  mDataSource.entries.values()) {
                count += sectionEntries.size();
            }

            return count;
        }

        @Override
        public JSONObject getItem(int position) {
            int numberOfSections = mDataSource.dates.size();
            JSONObject object = null;
            int offset = 0;

            for (int i = 0; i < numberOfSections; i++) {
                String date = mDataSource.dates.get(i);
                ArrayList<JSONObject> values = mDataSource.entries.get(date);

                // With the example sizes, position 4 fails in A (0 to 2), then matches B with
                // offset 3 and returns B's element 1.
                if (position >= offset && position < (offset + values.size())) {
                    object = values.get(position - offset);
                    break;
                }

                offset += values.size();
            }

            return object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        protected void onNextPageRequested(int page) {
            // Loads the next page; updateFinished then moves the adapter to the next page.
            mDataSource.update(false);
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            // The row's own header shows only when the adapter asks for it, and the title is built
            // from the section's date key.
            if (displaySectionHeader) {
                view.findViewById(R.id.header).setVisibility(View.VISIBLE);
                TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
                String sectionShortDate = (String)getSections()[getSectionForPosition(position)];
                lSectionTitle.setText(mDataSource.sectionTitleForDate(sectionShortDate));
            } else {
                view.findViewById(R.id.header).setVisibility(View.GONE);
            }
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            View res = convertView;

            if (res == null) {
                res = getActivity().getLayoutInflater().inflate(R.layout.cell_history_item, parent, false);
            }

            TextView lName = (TextView) res.findViewById(R.id.name);
            TextView lSubname = (TextView) res.findViewById(R.id.subname);
            TextView lTime = (TextView) res.findViewById(R.id.time);
            ImageView lImage = (ImageView) res.findViewById(R.id.imageView);

            JSONObject entry = getItem(position);

            try {
                lName.setText(entry.getString("name"));

                // optString returns an empty string when "sub_name" is missing, so the row then
                // hides the subtitle.
                String subname = entry.optString("sub_name");

                if (subname != null && subname.length() > 0) {
                    lSubname.setText(subname);
                    lSubname.setVisibility(View.VISIBLE);
                } else {
                    lSubname.setText(null);
                    lSubname.setVisibility(View.GONE);
                }

                lTime.setText(mDataSource.timeForEvent(entry));

                // An "alarm" of 1 draws the name in red; a missing or other value draws it in
                // blue.
                boolean alarm = entry.optInt("alarm") == 1;

                if (alarm) {
                    lName.setTextColor(Color.rgb(255, 0, 0));
                } else {
                    lName.setTextColor(Color.rgb(0, 152, 219));
                }
            } catch (Exception ignored) {}

            // Used when the entry has no integer "image" field.
            int imageKey = 10;

            try {
                imageKey = entry.getInt("image");
            } catch (JSONException ignored) {}

            try {
                // The image key is looked up in RuntimeStorage.statusImages and the name found is
                // turned into a drawable id; any failure falls back to status_setup2.
                String imageName = "status_" + RuntimeStorage.statusImages.getString(Integer.toString(imageKey));
                lImage.setImageResource(getResources().getIdentifier(imageName, "drawable", getActivity().getPackageName()));
            } catch (Exception ignored) {
                lImage.setImageResource(R.drawable.status_setup2);
            }

            // Set on every bind because rows are recycled and would otherwise keep an old
            // highlight.
            if (position == HistoryListFragment.selectedEntryIndex) {
                res.setBackgroundResource(R.drawable.list_selected_holo_dark);
            } else {
                res.setBackgroundColor(Color.TRANSPARENT);
            }

            return res;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            // The pinned header view is itself a TextView, as inflated in onCreateView.
            TextView lSectionHeader = (TextView)header;
            String sectionShortDate = (String)getSections()[getSectionForPosition(position)];
            lSectionHeader.setText(mDataSource.sectionTitleForDate(sectionShortDate));
        }

        @Override
        public int getPositionForSection(int section) {
            int numberOfSections = mDataSource.dates.size();

            // Out-of-range sections are clamped. With no dates the clamp gives -1, the loop never
            // runs, and the result is 0.
            if (section < 0) {
                section = 0;
            }

            if (section >= numberOfSections) {
                section = numberOfSections - 1;
            }

            int offset = 0;

            for (int i = 0; i < numberOfSections; i++) {
                if (section == i) {
                    break;
                }

                // Adds the sizes of all sections before the requested one; section 1 in the
                // example gives 3.
                offset += mDataSource.entries.get(mDataSource.dates.get(i)).size();
            }

            return offset;
        }

        @Override
        public int getSectionForPosition(int position) {
            int numberOfSections = mDataSource.dates.size();

            int offset = 0;

            for (int i = 0; i < numberOfSections; i++) {
                int sectionSize = mDataSource.entries.get(mDataSource.dates.get(i)).size();

                if (position >= offset && position < offset + sectionSize) {
                    return i;
                }

                offset += sectionSize;
            }

            // A position past the last entry belongs to no section.
            return -1;
        }

        @Override
        public Object[] getSections() {
            // Sections are the data source's date strings in its order, which bindSectionHeader
            // and configurePinnedHeader cast back to String.
            return mDataSource.dates.toArray();
        }
    }
}
