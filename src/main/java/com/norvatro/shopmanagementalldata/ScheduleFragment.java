/*
 * Shows the appointments for a date chosen with buttons or a date picker, and turns a tapped
 * appointment into an estimate. Calendar c holds the selected date, and each change goes through
 * UpdateDateDisplay, which disables the date buttons, relabels them and starts FillScheduleTask.
 * That task loads rows into ScheduleItemListTemp in the background, then on the UI thread makes it
 * ScheduleItemList, binds it to the list view and enables the buttons again. A tap asks for
 * confirmation. ConvertAppointmentToEstimateTask then either marks the appointment as an estimate
 * and opens WorkOrderActivity, or first asks for one of the customer's vehicles when the
 * appointment has none.
 */
package com.norvatro.shopmanagementalldata;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScheduleFragment extends Fragment {

    /**
     * Rows currently bound to the list; list taps and the conversion task index into it by
     * position.
     */
    List<ScheduleItem> ScheduleItemList;
    /**
     * Filled by the background load and copied into ScheduleItemList only in onPostExecute, so the
     * shown list is not replaced while rows are still being read.
     */
    List<ScheduleItem> ScheduleItemListTemp;
    ScheduleItem SelectedSchedItem;
    
    Button ScheduleDateButton;
    Button ScheduleDateBackButton;
    Button ScheduleDateForwardButton;
    
    private ArrayList<Vehicle> VehicleList;
    private ArrayList<String> VehicleDescList;
    
    /**
     * The selected schedule date, saved under "SelectedDate" and restored when the fragment is
     * recreated.
     */
    Calendar c;
    /**
     * Cleared each time the picker opens, so only the first onDateSet call per dialog changes the
     * date.
     */
    boolean isDateSet = false;
    
    public ScheduleFragment() {
        // Empty constructor required for fragment subclasses
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
		 Utilities.applyFonts(rootView, font);
        
        // Restores the date kept by onSaveInstanceState; c is still null on first creation, so the
        // next check falls back to today.
        if (savedInstanceState != null) {
        	c = (Calendar) savedInstanceState.getSerializable("SelectedDate");
        }
        
        if (c == null) {
        	c = Calendar.getInstance();
        }
        
        ScheduleDateButton = (Button) rootView.findViewById(R.id.ScheduleDateButton);
        ScheduleDateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isDateSet = false;
				DatePickerDialog DPD = new DatePickerDialog(
						getActivity(),
						mDateSetListener,
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				
				DPD.show();
			}
		});
        
        ScheduleDateBackButton = (Button) rootView.findViewById(R.id.ScheduleDateBackButton);
        ScheduleDateBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Calendar.add rolls over month and year, so going back from day 1 of a month
				// lands on the last day of the previous month.
				c.add(Calendar.DATE, -1);
				UpdateDateDisplay();
			}
		});
        
        ScheduleDateForwardButton = (Button) rootView.findViewById(R.id.ScheduleDateForwardButton);
        ScheduleDateForwardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				c.add(Calendar.DATE, 1);
				UpdateDateDisplay();
			}
		});
        
        // Loads the schedule for the initial date only after all three buttons are wired, since
        // UpdateDateDisplay touches each of them.
        UpdateDateDisplay();
        getActivity().setTitle("Schedule");
        return rootView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("SelectedDate", c);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
        	// Same restore as in onCreateView, which has already run by this point.
        	c = (Calendar) savedInstanceState.getSerializable("SelectedDate");
        }
    }
    
    private void UpdateDateDisplay() {
    	// The buttons stay disabled until FillScheduleTask's onPostExecute enables them, so the
    	// buttons cannot start a second load while one is running.
    	ButtonsSetEnabled(false);
    	UpdateDateButton();
    	FillSchedule();
    }
    
    private void UpdateDateButton() {
        // Label is the short US-locale weekday name, a space, then GetDateText().
        ScheduleDateButton.setText(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) + " " + GetDateText());
    }
    
    private String GetDateText() {
    	// Calendar.MONTH is zero-based, hence the +1: month index 0 and day 5 give "1/5/" followed
    	// by the year, with no zero padding.
    	return String.valueOf(c.get(Calendar.MONTH) + 1) + "/" + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(c.get(Calendar.YEAR));
    }
    
    private void FillSchedule() {
    	FillScheduleTask t = new FillScheduleTask();
    	// Both arguments are placeholders; doInBackground only returns the second, and
    	// onPostExecute ignores it.
    	t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }
    
    private void ButtonsSetEnabled(boolean isEnabled) {
    	ScheduleDateButton.setEnabled(isEnabled);
    	ScheduleDateBackButton.setEnabled(isEnabled);
    	ScheduleDateForwardButton.setEnabled(isEnabled);
    }
    
    private class FillScheduleTask extends AsyncTask<String, Void, String> {

		@Override
        protected String doInBackground(String... params) {
			try {
				// A new list is made each run; if the query throws partway, the rows read so far
				// are still shown.
				ScheduleItemListTemp = new ArrayList<ScheduleItem>();
				SQLConnection sql = new SQLConnection(getActivity());
				String selSQL = getResources().getString(R.string.sql_select_schedule);
				// The stored query has one format slot, filled with the date text in
				// month/day/year form.
				selSQL = String.format(selSQL, GetDateText());
				ResultSet results = sql.Fill(selSQL);
				while (results.next()) {
					ScheduleItem item = new ScheduleItem();
					item.AppointmentID = results.getString("AppointmentID");
					item.CustID = results.getString("CustID");
					item.CustomerName = results.getString("CustomerName");
					item.Category = results.getString("Category");
					item.ScheduleDate = results.getDate("ScheduleDate");
					item.ScheduleTime = results.getString("ScheduleTime");
					item.ScheduledHours = results.getString("ScheduledHours");
					// The column is named Notes while the field is Note.
					item.Note = results.getString("Notes");
					item.VehicleID = results.getString("VehicleID");
					item.YMM = results.getString("YMM");
					ScheduleItemListTemp.add(item);
				}
			} catch (Exception e) {
			}
            String ReturnVal = params[1];
            return ReturnVal;
        }

        @Override
        protected void onPostExecute(String result) {
            if (ScheduleItemListTemp != null) {
            	ScheduleItemList = ScheduleItemListTemp;
            	// The fragment may be detached by the time the load ends; then the list stays
            	// unbound and the buttons stay disabled.
            	if (getActivity() != null) {
	            	ScheduleItemAdapter adapter = new ScheduleItemAdapter(getActivity(), R.layout.listview_item_schedule, ScheduleItemList.toArray(new ScheduleItem[ScheduleItemList.size()]));
	            	ListView list = ((ListView) getActivity().findViewById(R.id.ScheduleListView));
	            	if (list != null) {
	            		list.setAdapter(adapter);
	                	list.setItemsCanFocus(false);
	    				list.setClickable(true);
	    				list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
	    		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		            	ScheduleListClick(position);
	    		            }
	    		        });
	            	}
	            	// Ends the lock set in UpdateDateDisplay, after the new rows are bound.
	            	ButtonsSetEnabled(true);
            	}
            }
        }
        
        private void ScheduleListClick(int index) {
        	// Copied into a final local so the anonymous click listener can capture it.
        	final int SelectedItemPosition = index;
        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	builder.setTitle("Appointment");
        	builder.setMessage("Do you want to convert this appointment to an estimate?");
        	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        		
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			ConvertAppointmentToEstimate(SelectedItemPosition);
        		}
        	});
        	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
        		
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        		}
        	});
        	AlertDialog alert = builder.create();
        	alert.show();
        }
    }
    
    private void ConvertAppointmentToEstimate(int index) {
    	ConvertAppointmentToEstimateTask task = new ConvertAppointmentToEstimateTask();
    	// The position travels as a string because the task's parameter type is String; the task
    	// parses it and hands it back to onPostExecute. This uses the default execute, unlike the
    	// thread-pool calls elsewhere.
    	task.execute(String.valueOf(index));
    }
    
    private class ConvertAppointmentToEstimateTask extends AsyncTask<String, Void, String> {

		@Override
        protected String doInBackground(String... params) {
			try {
				int index = Integer.valueOf(params[0]);
				// A VehicleID of "0" means the appointment has no vehicle. Only then are the
				// customer's vehicles loaded, filling VehicleList and VehicleDescList in the same
				// order.
				if (ScheduleItemList.get(index).VehicleID.equals("0")) {
					VehicleList = new ArrayList<Vehicle>();
	    			VehicleDescList = new ArrayList<String>();
					SQLConnection sql = new SQLConnection(getActivity());
					ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_vehicles_by_customer), SQLHelper.param(ScheduleItemList.get(index).CustID)));
	    			while (results.next()) {
	    				Vehicle item = new Vehicle();
	    				item.Description = results.getString("Description");
	    				item.VehicleID = results.getString("VehicleID");
	    				VehicleList.add(item);
	    				VehicleDescList.add(results.getString("Description"));
	    			}
				}
			} catch (Exception e) {
			}
            return params[0];
        }

        @Override
        protected void onPostExecute(String param) {
        	final int index = Integer.valueOf(param);
        	// The appointment already has a vehicle, so it is marked as an estimate at once with
        	// status value "2". The schedule is then reloaded and the work order opened.
        	if (!ScheduleItemList.get(index).VehicleID.equals("0")) {
        		SQLConnection sql = new SQLConnection(getActivity());
				String selSQL = getResources().getString(R.string.sql_update_appointment_to_estimate);
				selSQL = String.format(selSQL, SQLHelper.param(ScheduleItemList.get(index).AppointmentID), "2");
				sql.ExecuteAsync(selSQL);
				
				Bundle bundle = new Bundle();
		        // The appointment ID serves as both RepairOrderID and WorkOrder.
		        bundle.putString("RepairOrderID", ScheduleItemList.get(index).AppointmentID);
		        bundle.putString("CustID", ScheduleItemList.get(index).CustID);
		        bundle.putString("VehicleID", ScheduleItemList.get(index).VehicleID);
		        bundle.putString("Customer", ScheduleItemList.get(index).CustomerName);
		        bundle.putString("Vehicle", ScheduleItemList.get(index).YMM);
		        bundle.putString("WorkOrder", ScheduleItemList.get(index).AppointmentID);
		        bundle.putString("Type", "EST");
		        
				FillSchedule();
		        
				Intent intent = new Intent(getActivity(), WorkOrderActivity.class);
		        intent.putExtras(bundle);
		        startActivity(intent);
        	} else if (VehicleList.size() > 0) {
        		final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
    			// The first item starts checked, but nothing is saved until an item is tapped, and
    			// each tap commits at once.
    			adb.setSingleChoiceItems(VehicleDescList.toArray(new String[VehicleDescList.size()]), 0, new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface d, int n) {
    		        	SQLConnection sql = new SQLConnection(getActivity());
        				String selSQL = getResources().getString(R.string.sql_update_repair_order_vehicle);
        				// n indexes both VehicleList and VehicleDescList, which were filled in
        				// step. The vehicle is attached to the repair order before the status
        				// change is sent.
        				selSQL = String.format(selSQL, SQLHelper.param(ScheduleItemList.get(index).AppointmentID), SQLHelper.param(VehicleList.get(n).VehicleID));
        				sql.ExecuteAsync(selSQL);
        				
        				selSQL = getResources().getString(R.string.sql_update_appointment_to_estimate);
    					selSQL = String.format(selSQL, SQLHelper.param(ScheduleItemList.get(index).AppointmentID), "2");
    					sql.ExecuteAsync(selSQL);
    					
        				Bundle bundle = new Bundle();
        		        bundle.putString("RepairOrderID", ScheduleItemList.get(index).AppointmentID);
        		        bundle.putString("CustID", ScheduleItemList.get(index).CustID);
        		        bundle.putString("VehicleID", VehicleList.get(n).VehicleID);
        		        bundle.putString("Customer", ScheduleItemList.get(index).CustomerName);
        		        bundle.putString("Vehicle", VehicleList.get(n).Description);
        		        bundle.putString("WorkOrder", ScheduleItemList.get(index).AppointmentID);
        		        bundle.putString("Type", "EST");
        		        
        				FillSchedule();
        		        
        				Intent intent = new Intent(getActivity(), WorkOrderActivity.class);
        		        intent.putExtras(bundle);
        		        startActivity(intent);
    		            // Closes the picker after starting the work order; Cancel closes it
    		            // without changes.
    		            d.dismiss();
    		        }
    			});
    			adb.setNegativeButton("Cancel", null);
    			adb.setTitle("Select Vehicle");
    			adb.show();
        	}
        }
    }
    
    private DatePickerDialog.OnDateSetListener mDateSetListener =
    new DatePickerDialog.OnDateSetListener() {
    
    	public void onDateSet(DatePicker view, int year, 
    			int monthOfYear, int dayOfMonth) {
    		// Ignores any further call for the same dialog until the date button resets the flag.
    		if (!isDateSet) {
    			isDateSet = true;
    			// The month is zero-based here as in Calendar, so it passes straight through.
    			c.set(year, monthOfYear, dayOfMonth);
    			UpdateDateDisplay();
    		}
    	}
    };
    
    /**
     * Pairs a vehicle's ID with the description shown in the picker.
     */
    private class Vehicle {
    	String Description;
    	String VehicleID;
    	
    }
}
