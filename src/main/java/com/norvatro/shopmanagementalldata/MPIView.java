/*
 * Shows one inspection point as a row, lets the user set a green, yellow or red decision, edit a
 * technician note, pick or delete a recommendation, and open an image screen. Radio clicks go
 * through RadioButtonClick to setDecision, which notifies the listener, toggles the stored
 * Decision, recolours the row and then writes the result to the database. Yellow or red can start
 * SetAutoCannedRecTask, which offers a matching recommendation. Note and recommendation taps start
 * AsyncTasks that fill shared lists off the UI thread and show choice dialogs in onPostExecute.
 * Every query is built from MPIDetailID or MPIPointID, so the owner must set those before the user
 * interacts.
 */
package com.norvatro.shopmanagementalldata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Inflates R.layout.layout_mpi into itself and acts as the container for all the child views it
 * caches in fields.
 */
public class MPIView extends LinearLayout {
    private static final String CANNED_ITEM_RECOMMENDATION = "0";
    private static final String CANNED_ITEM_NOTE = "1";
    /**
     * Receives each decision change before the stored Decision is updated; when null, no
     * notifications are sent.
     */
    private OnDecisionChangeListener listener;
    private LinearLayout ParentLinearLayout;
    private Context ParentContext;
    private TextView DescriptionTextView;
    private TextView LastDateTextView;
    private TextView LastMilesTextView;
    private EditText NoteEditText;
    private EditText RecommendationEditText;
    private RadioGroup DecisionRadioGroup;
    private RadioButton GreenRadioButton;
    private RadioButton YellowRadioButton;
    private RadioButton RedRadioButton;
    private ImageButton MPIImageButton;
    private TextView MPIImageCountTextView;
    private String LastDate = "";
    private String LastMiles = "";
    /**
     * These ids keep their defaults until the setters run, and they are pasted as-is into SQL text
     * by the click handlers and tasks.
     */
    private String MPIID = "0";
    private String MPIDetailID = "0";
    private int MonthInterval = 1;
    private String MPIPointID = "-1";
    private String Category = "";
    private boolean IsFreeFormRec = false;
    /**
     * Toggle state that setDecision compares against; it starts at 0 and can differ from
     * getDecision, which reads the radio buttons instead.
     */
    private int Decision = 0;
    /**
     * Both canned-note lists are rebuilt on a background thread by SetCannedNote and read on the
     * UI thread in its onPostExecute and dialog clicks.
     */
    private ArrayList<MPICannedItem> CannedItemList;
    private ArrayList<String> CannedItemTitleList;
    /**
     * Filled together in one loop by SetRecommendationTask, so index n in one list matches index n
     * in the other.
     */
    private ArrayList<String> RecommendationDescList;
    private ArrayList<Recommendation> RecommendationList;

    /**
     * Resolves every child view once and wires up the listeners; all later methods assume these
     * fields are non-null.
     */
    public MPIView(Context context, AttributeSet attrs){
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_mpi, this);
        ParentContext = context;
        ParentLinearLayout = (LinearLayout) findViewById(R.id.ParentLinearLayout);
        DescriptionTextView = (TextView) findViewById(R.id.DescriptionTextView);
        LastDateTextView = (TextView) findViewById(R.id.LastDateTextView);
        LastMilesTextView = (TextView) findViewById(R.id.LastMilesTextView);
        NoteEditText = (EditText) findViewById(R.id.NoteEditText);
        RecommendationEditText = (EditText) findViewById(R.id.RecommendationEditText);
        // Tapping the note field opens the canned-note flow rather than plain typing.
        NoteEditText.setOnClickListener(new EditTextClick());
        DecisionRadioGroup = (RadioGroup) findViewById(R.id.DecisionRadioGroup);
        GreenRadioButton = (RadioButton) findViewById(R.id.GreenRadioButton);
        YellowRadioButton = (RadioButton) findViewById(R.id.YellowRadioButton);
        RedRadioButton = (RadioButton) findViewById(R.id.RedRadioButton);
        GreenRadioButton.setOnClickListener(new RadioButtonClick());
        YellowRadioButton.setOnClickListener(new RadioButtonClick());
        RedRadioButton.setOnClickListener(new RadioButtonClick());
        MPIImageButton = (ImageButton) findViewById(R.id.MPIImageButton);
        MPIImageCountTextView = (TextView) findViewById(R.id.MPIImageCountTextView);
        // Long press opens the image screen with capture on create; a plain click opens it with
        // capture off.
        MPIImageButton.setOnLongClickListener(new WidgetLongClick());
        MPIImageButton.setOnClickListener(new ButtonClick());
        RecommendationEditText.setOnClickListener(new EditTextClick());
        // Long press on the recommendation field asks whether to delete it.
        RecommendationEditText.setOnLongClickListener(new WidgetLongClick());
    }

    public void setOnDecisionChangeListener(OnDecisionChangeListener l) {
        listener = l;
    }

    /**
     * Doubles single quotes so the value can sit inside a single-quoted SQL literal, for example
     * O'Brien becomes O''Brien; null is returned as null.
     */
    private static String quoteSqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs on the thread pool so it does not queue behind other AsyncTasks; ColorDecision reaches
     * the task as com[0].
     */
    private void SetAutoCannedRec(String ColorDecision) {
        SetAutoCannedRecTask task = new SetAutoCannedRecTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ColorDecision);
    }

    private void SetAutoCannedJob() {
        SetAutoCannedJobTask task = new SetAutoCannedJobTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * For the note field, writes the current text to the BOT_Mobile_MPI_Detail row keyed by
     * MPIDetailID, doubling single quotes first; EditTextAction and EditTextFocusChanged call it.
     */
    private void UpdateFromEditText(View v) {
        if (v == RecommendationEditText) {
            if (IsFreeFormRec) {
            }
        } else if (v == NoteEditText) {
            SQLConnection sql = new SQLConnection(getContext());
            sql.ExecuteAsync("UPDATE BOT_Mobile_MPI_Detail SET Note = '" + NoteEditText.getText().toString().replace("'","''") + "' WHERE MPIDetailID = " + MPIDetailID);
        }

    }

    public void setMPIID(String id) {
        MPIID = id;
    }

    public String getMPIID() {
        return MPIID;
    }

    public void setMPIDetailID(String id) {
        MPIDetailID = id;
    }

    public void setMPIPointID(String id) {
        MPIPointID = id;
    }

    public void setCategory(String CategoryText) {
        Category = CategoryText;
    }

    public String getMPIDetailID() {
        return MPIDetailID;
    }

    public void setDescription(String text) {
        DescriptionTextView.setText(text);
    }

    public String getDescription() {
        return DescriptionTextView.getText().toString();
    }

    /**
     * Appends a fixed suffix, so "3" is shown as "3 Image(s)".
     */
    public void setImageCount(String ImageCount) {
        MPIImageCountTextView.setText(ImageCount + " Image(s)");
    }
    /**
     * An empty string hides the label with GONE; a null text throws at equals.
     */
    public void setLastDate(String text) {
        LastDate = text;
        if (!LastDate.equals("")) {
            LastDateTextView.setText("Last Date: " + LastDate);
        } else {
            LastDateTextView.setVisibility(GONE);
        }
    }

    public String getLastDate() {
        return LastDate;
    }

    /**
     * Same rule as setLastDate: empty hides the label, and null throws at equals.
     */
    public void setLastMiles(String text) {
        LastMiles = text;
        if (!LastMiles.equals("")) {
            LastMilesTextView.setText("Last Miles: " + LastMiles);
        } else {
            LastMilesTextView.setVisibility(GONE);
        }
    }

    public String getLastMiles() {
        return LastMiles;
    }

    public void setNote(String text) {
        NoteEditText.setText(text);
    }

    public String getNote() {
        return NoteEditText.getText().toString();
    }

    public void setRecommendation(String text) {
        RecommendationEditText.setText(text);
    }
    public String getRecommendation() {
        return RecommendationEditText.getText().toString();
    }

    /**
     * Reads the radio buttons, not the Decision field, checking green, then yellow, then red, and
     * returns NONE when none is checked.
     */
    public int getDecision() {
        int Decision = Constants.INSPECTION_DECISION_NONE;
        if (GreenRadioButton.isChecked()) {
            Decision = Constants.INSPECTION_DECISION_GREEN;
        } else if (YellowRadioButton.isChecked()) {
            Decision = Constants.INSPECTION_DECISION_YELLOW;
        } else if (RedRadioButton.isChecked()) {
            Decision = Constants.INSPECTION_DECISION_RED;
        }
        return Decision;
    }

    /**
     * Toggles the decision. If Decision is YELLOW and YELLOW arrives, the listener gets (NONE,
     * YELLOW) and the row clears. If Decision is GREEN and RED arrives, the listener gets (RED,
     * GREEN) and the row turns red.
     */
    public void setDecision(int newDecision) {
        if (listener != null) {
            // The listener is told the effective value after the toggle, computed before the field
            // changes, with the old value as the third argument.
            int new_decision = newDecision;
            if (Decision == newDecision) {
                new_decision = Constants.INSPECTION_DECISION_NONE;
            }
            listener.onDecisionChanged(this, new_decision, Decision);
        }
        // Choosing the current decision again clears it
        if (Decision == newDecision) {
            Decision = Constants.INSPECTION_DECISION_NONE;
        } else {
            Decision = newDecision;
        }
        // Brings the radio buttons and background colour in line with the new Decision.
        if (Decision == Constants.INSPECTION_DECISION_GREEN) {
            GreenRadioButton.setChecked(true);
            ParentLinearLayout.setBackgroundColor(Color.GREEN);
        } else if (Decision == Constants.INSPECTION_DECISION_YELLOW) {
            YellowRadioButton.setChecked(true);
            ParentLinearLayout.setBackgroundColor(Color.YELLOW);
        } else if (Decision == Constants.INSPECTION_DECISION_RED) {
            RedRadioButton.setChecked(true);
            ParentLinearLayout.setBackgroundColor(Color.RED);
        } else {
            // The tapped radio button is already checked by the time this runs, so the toggle-off
            // case must clear the group to undo that check.
            DecisionRadioGroup.clearCheck();
            ParentLinearLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Colours only the description text; it does not change Decision, the radio buttons or the
     * database, and any unknown value gives black.
     */
    public void setCalculatedDecision(int newDecision) {

        if (newDecision == Constants.INSPECTION_DECISION_GREEN) {
            DescriptionTextView.setTextColor(Color.GREEN);
        } else if (newDecision == Constants.INSPECTION_DECISION_YELLOW) {
            DescriptionTextView.setTextColor(Color.YELLOW);
        } else if (newDecision == Constants.INSPECTION_DECISION_RED) {
            DescriptionTextView.setTextColor(Color.RED);
        } else {
            DescriptionTextView.setTextColor(Color.BLACK);
        }

    }

    public void setFreeFormRecs(boolean IsFreeForm) {
        IsFreeFormRec = IsFreeForm;
    }

    /**
     * Opens an editor prefilled with CurrentNoteText. OK saves to the database, mirrors the text
     * into NoteEditText and hides the keyboard; Cancel only hides the keyboard.
     */
    private void NoteDialog(String CurrentNoteText) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle("Technician Note");
        final EditText et = new EditText(getContext());
        adb.setView(et);
        et.setText(CurrentNoteText);

        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                SQLConnection sql = new SQLConnection(getContext());
                // Single quotes are doubled so the note stays inside its SQL string literal.
                sql.ExecuteAsync("UPDATE BOT_Mobile_MPI_Detail SET Note = '" + et.getText().toString().replace("'","''") + "' WHERE MPIDetailID = " + MPIDetailID);
                NoteEditText.setText(et.getText().toString());
                // The keyboard is hidden using the dialog EditText's window token, because that
                // field holds the input focus.
                InputMethodManager imm = (InputMethodManager) ParentContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
            }
        });
        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) ParentContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
            }
        });

        adb.show();
    }

    private void SelectRecommendation() {

        // The task queries the canned jobs for MPIDetailID and shows the picker when it finishes.
        SetRecommendationTask task = new SetRecommendationTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");


    }

    /**
     * Asks for confirmation. Yes runs the delete statement formatted with MPIDetailID and clears
     * the field; No only dismisses.
     */
    private void DeleteRecommendation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Delete Recommendation");
        builder.setMessage("Are you sure you want to delete this recommendation?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                SQLConnection sql = new SQLConnection(getContext());
                sql.ExecuteAsync(String.format(getResources().getString(R.string.sql_delete_mpi_recommendation), MPIDetailID));
                RecommendationEditText.setText("");
                dialog.dismiss();
            }

        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    private void SetCannedNote() {
        SetCannedNote task = new SetCannedNote();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Title is shown in the picker, and Description is the text put into the note editor.
     */
    private class MPICannedItem {
        String Title = "";
        String Description = "";
    }

    /**
     * Puts "<None>" at index 0 so the dialog positions line up with CannedItemList indexes.
     */
    private class SetCannedNote extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... com) {
            CannedItemList = new ArrayList<MPICannedItem>();
            CannedItemTitleList = new ArrayList<String>();
            try {
                SQLConnection sql = new SQLConnection(getContext());
                String selSQL = getResources().getString(R.string.sql_select_mpi_canned_note);
                selSQL = String.format(selSQL, MPIPointID);
                ResultSet results = sql.Fill(selSQL);
                // The "<None>" entry is added only after Fill returns. If Fill throws
                // SQLException, both lists stay empty and onPostExecute falls through to editing
                // the current note.
                MPICannedItem noneItem = new MPICannedItem();
                noneItem.Title = "<None>";
                CannedItemList.add(noneItem);
                CannedItemTitleList.add(noneItem.Title);
                while (results.next()) {
                    MPICannedItem item = new MPICannedItem();
                    item.Title = results.getString("Title");
                    item.Description = results.getString("Description");
                    CannedItemList.add(item);
                    CannedItemTitleList.add(item.Title);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String s) {
            // Skips the dialogs when the view has no context.
            if (getContext() != null) {
                // The size counts "<None>", so more than 2 means two or more canned notes, exactly
                // 2 means one, and anything less means none or a failed query.
                if (CannedItemList.size() > 2) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                    adb.setItems(CannedItemTitleList.toArray(new String[CannedItemTitleList.size()]), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Position 0 is "<None>", which keeps the current note text; other
                            // positions map directly to CannedItemList entries.
                            if (which > 0) {
                                NoteDialog(CannedItemList.get(which).Description);
                            } else {
                                NoteDialog(NoteEditText.getText().toString());
                            }
                        }

                    });
                    adb.setNegativeButton("Cancel", null);
                    adb.setTitle("Select Canned Note");
                    adb.show();
                } else if (CannedItemList.size() == 2) {
                    // Only one canned note besides <None>: use it directly
                    NoteDialog(CannedItemList.get(1).Description);
                } else {
                    // Covers both no canned notes and a failed query, opening the editor on the
                    // existing note.
                    NoteDialog(NoteEditText.getText().toString());
                }
            }
            super.onPostExecute(s);
        }
    }

    /**
     * Loads the canned jobs linked to MPIDetailID. Any exception sets RecommendationList to null,
     * which onPostExecute reports with a toast.
     */
    private class SetRecommendationTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... com) {
            try {
                // Both lists are created before the query, so a failure part-way still leaves
                // RecommendationDescList non-null while RecommendationList is reset to null.
                RecommendationList = new ArrayList<Recommendation>();
                RecommendationDescList = new ArrayList<String>();
                SQLConnection sql = new SQLConnection(getContext());
                String selSQL = String.format(getResources().getString(R.string.sql_select_canned_jobs_from_mpi), MPIDetailID);
                ResultSet results = sql.Fill(selSQL);
                Log.v("TAG", "selSQL: " + selSQL);
                while (results.next()) {
                    Recommendation item = new Recommendation();
                    item.Description = results.getString("Description");
                    item.CannedJobID = results.getString("CannedJobID");
                    RecommendationList.add(item);
                    RecommendationDescList.add(results.getString("Description"));
                }


            }catch (Exception e) {RecommendationList = null;}
            return "";

        }


        protected void onPostExecute(String result) {
            // A null list means the query failed, an empty list means no linked jobs, and
            // otherwise the picker is shown.
            if (getContext() != null && RecommendationList == null) {
                Toast.makeText(getContext(), "There was a problem getting the jobs linked to this point.", Toast.LENGTH_LONG).show();
            }
            if (getContext() != null && RecommendationList != null && RecommendationDescList != null) {
                if (RecommendationList.size() > 0) {


                    AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                    adb.setTitle("Add Recommendation");
                    // Item 0 is preselected. A tap right away sets the text, inserts a record
                    // built from MPIDetailID and that item's CannedJobID, and closes the dialog.
                    adb.setSingleChoiceItems(RecommendationDescList.toArray(new String[RecommendationDescList.size()]), 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int n) {
                            RecommendationEditText.setText(RecommendationList.get(n).Description);

                            SQLConnection sql = new SQLConnection(getContext());
                            sql.ExecuteAsync(String.format(getContext().getString(R.string.sql_insert_mpi_recommendation), MPIDetailID, RecommendationList.get(n).CannedJobID));

                            d.dismiss();
                        }
                    });
                    adb.setNegativeButton("Cancel", null);
                    adb.setTitle("Add Recommendation");
                    adb.show();
                } else {
                    Toast.makeText(getContext(), "There are no jobs linked to this point.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Holds one canned job: its id for the insert and its description for display.
     */
    private class Recommendation {
        String CannedJobID = "";
        String Description = "";
    }


    /**
     * Saves on the IME Done action and returns false, so the default editor action handling still
     * runs.
     */
    class EditTextAction implements TextView.OnEditorActionListener {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                UpdateFromEditText(v);
            }
            return false;
        }
    }

    /**
     * Saves the field's text once it loses focus.
     */
    class EditTextFocusChanged implements View.OnFocusChangeListener {

        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                UpdateFromEditText(v);
            }

        }
    }

    /**
     * Runs the auto-recommendation query for MPIPointID and com[0] and returns the first row's
     * Description, or "" when there is no row or any exception is raised.
     */
    private class SetAutoCannedJobTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... com) {
            String description = "";
            try {
                SQLConnection sql = new SQLConnection(getContext());
                ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_mpi_auto_rec), MPIPointID, com[0]));
                if (results.next()) {
                    description = results.getString("Description");
                }
            } catch (Exception e) {
            }

            return description;

        }

        protected void onPostExecute(final String result) {

            if (!result.equals("")) {
            }
        }
    }

    /**
     * title is kept on the task instance because doInBackground sets it and the Yes handler in
     * onPostExecute reads it; AsyncTask makes the background write visible there.
     */
    private class SetAutoCannedRecTask extends AsyncTask<String, Void, String> {
        String title = "";

        protected String doInBackground(String... com) {
            String description = "";
            try {
                SQLConnection sql = new SQLConnection(getContext());
                String sel = getResources().getString(R.string.sql_select_mpi_auto_rec);
                ResultSet results = sql.Fill(String.format(sel, MPIPointID, com[0]));
                if (results.next()) {
                    description = results.getString("Description");
                    // If the column is SQL NULL, title becomes null, which quoteSqlText passes on
                    // and String.format prints as "null".
                    title = results.getString("title");
                }
            } catch (Exception e) {
            }

            return description;

        }

        protected void onPostExecute(final String result) {

            // An empty result means no matching row or a failed query, so no dialog is shown.
            if (!result.equals("")) {

                AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                adb.setTitle("Auto add recommendation?");
                adb.setMessage(result);
                adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes shows the description in the field and inserts a line item formatted
                        // with MPIDetailID, the description, the title and the description again,
                        // each quote-doubled.
                        RecommendationEditText.setText(result);
                        SQLConnection sql = new SQLConnection(getContext());
                        String insSQL = getResources().getString(R.string.sql_insert_lineitem_autorec);
                        insSQL = String.format(insSQL, MPIDetailID, quoteSqlText(result), quoteSqlText(title), quoteSqlText(result));
                        sql.ExecuteAsync(insSQL);
                        dialog.dismiss();
                    }

                });
                adb.setNegativeButton("No", new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                adb.show();
            }
        }
    }


    /**
     * setDecision runs first, so the isChecked checks after it see the toggled state. Tapping
     * yellow while already yellow clears it, and no auto-recommendation is offered.
     */
    class RadioButtonClick implements View.OnClickListener {

        public void onClick(View v) {
            if (v == GreenRadioButton) {
                setDecision(Constants.INSPECTION_DECISION_GREEN);
            } else if (v == YellowRadioButton) {
                setDecision(Constants.INSPECTION_DECISION_YELLOW);
                if (YellowRadioButton.isChecked()) {
                    SetAutoCannedRec("Yellow");
                }
            } else if (v == RedRadioButton) {
                setDecision(Constants.INSPECTION_DECISION_RED);
                if (RedRadioButton.isChecked()) {
                    SetAutoCannedRec("Red");
                }
            }
            // Gives haptic feedback for every decision tap, including ones that clear the
            // decision.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            SQLConnection sql = new SQLConnection(getContext());
            // Writes the Decision field as it stands after the toggle, so clearing stores the NONE
            // value.
            sql.ExecuteAsync("UPDATE BOT_Mobile_MPI_Detail SET Decision = " + String.valueOf(Decision) + " WHERE MPIDetailID = " + MPIDetailID);
        }

    }

    /**
     * Routes taps on the two text fields to their pickers instead of in-place editing.
     */
    class EditTextClick implements View.OnClickListener {

        public void onClick(View v) {
            if (v == RecommendationEditText) {
                SelectRecommendation();
            } else if (v == NoteEditText) {
                SetCannedNote();
            }
        }

    }

    /**
     * Opens MPIImageActivity for viewing with request code 1. ParentContext must be an Activity,
     * or the cast throws ClassCastException.
     */
    class ButtonClick implements View.OnClickListener {

        public void onClick(View v) {
            Bundle b = new Bundle();
            b.putString("MPIDetailID", MPIDetailID);
            b.putString("Title", getDescription());
            b.putBoolean("ImageCaptureOnCreate", false);
            Intent i = new Intent(getContext(), MPIImageActivity.class);
            i.putExtras(b);
            ((Activity) ParentContext).startActivityForResult(i, 1);
        }
    }

    /**
     * Returns true to consume the long press, so the plain click handler does not also fire.
     */
    class WidgetLongClick implements View.OnLongClickListener {
        public boolean onLongClick(View v) {
            if (v == MPIImageButton) {
                Bundle b = new Bundle();
                b.putString("MPIDetailID", MPIDetailID);
                b.putString("Title", getDescription());
                b.putBoolean("ImageCaptureOnCreate", true);
                Intent i = new Intent(getContext(), MPIImageActivity.class);
                i.putExtras(b);
                ((Activity) ParentContext).startActivityForResult(i, 1);
            } else if (v == RecommendationEditText) {
                DeleteRecommendation();
            }
            return true;
        }
    }

    /**
     * Called from setDecision before the stored decision changes; new_decision is NONE when the
     * user taps the current choice again.
     */
    public interface OnDecisionChangeListener {
        void onDecisionChanged(View v, int new_decision, int old_decision);
    }

}
