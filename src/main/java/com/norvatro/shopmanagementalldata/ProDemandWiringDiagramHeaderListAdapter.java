/*
 * Feeds an expandable list from wiring diagram headers: each header is a group row showing its
 * Title, and the entries of its Items list are child rows showing their Caption. A row passed back
 * for reuse is just refilled. Otherwise a layout is inflated and given the roboto-light font
 * before its text view is looked up. Group and child IDs are their positions, matching
 * hasStableIds returning false.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

public class ProDemandWiringDiagramHeaderListAdapter extends BaseExpandableListAdapter {

	private Context _context;        
    /**
     * Kept by reference; getGroupCount and getChildrenCount read its sizes live, so changes show
     * once the list widget is told to refresh.
     */
    private List<ProDemandHelper.WiringDiagramHeader> _WiringDiagramList; 
  
    public ProDemandWiringDiagramHeaderListAdapter(Context context, List<ProDemandHelper.WiringDiagramHeader> WiringDiagramList) 
    {  
        this._context = context;  
        this._WiringDiagramList = WiringDiagramList;  
    } 
    
    public void setObject() {
    }
	
	@Override
	public Object getChild(int groupPosition, int childPosititon) 
	{
		// Child positions index the chosen header's Items, so each group can have a different
		// number of rows.
		return this._WiringDiagramList.get(groupPosition).Items.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
		// getChildView expects every Items entry to be a WiringDiagramDetail; anything else fails
		// at this cast.
		final ProDemandHelper.WiringDiagramDetail childObject = (ProDemandHelper.WiringDiagramDetail) getChild(groupPosition, childPosition);
		 
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_listview_item, null);
            
            Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/roboto-light.ttf");
			Utilities.applyFonts(convertView, font);
        }
 
        // The child layout is searched for the same DescriptionTextView id the group layout uses,
        // so both row kinds show one line of text.
        TextView text = (TextView) convertView.findViewById(R.id.DescriptionTextView);
        text.setText(childObject.Caption);
        
        return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this._WiringDiagramList.get(groupPosition).Items.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._WiringDiagramList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._WiringDiagramList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup parent) {
		
		ProDemandHelper.WiringDiagramHeader headerTitle = (ProDemandHelper.WiringDiagramHeader) getGroup(groupPosition);
        if (view == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Group rows share the expandable_listview_group layout with the TSB adapter's group
            // rows.
            view = infalInflater.inflate(R.layout.expandable_listview_group, null);
            
            Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/roboto-light.ttf");
			Utilities.applyFonts(view, font);
        }
 
        TextView DescriptionTextView = (TextView) view.findViewById(R.id.DescriptionTextView);
        DescriptionTextView.setText(headerTitle.Title);
 
        return view;
		
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
