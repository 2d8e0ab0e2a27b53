/*
 * Feeds an expandable list from a list of TSB headers: each header is a group, and the entries of
 * its Bulletins list are that group's children. The list widget asks for counts and positions,
 * then calls getGroupView and getChildView. These reuse a recycled row when one is passed, and
 * otherwise inflate a layout and set the roboto-light font once. Positions serve as IDs, which
 * matches hasStableIds returning false.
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

public class ProDemandTSBListAdapter extends BaseExpandableListAdapter {

	private Context _context;        
    /**
     * Held by reference. Group positions index into it and child positions into each header's
     * Bulletins, so a position past either size throws.
     */
    private List<ProDemandHelper.TSBHeader> _TSBList; 
  
    public ProDemandTSBListAdapter(Context context, List<ProDemandHelper.TSBHeader> TSBList) 
    {  
        this._context = context;  
        this._TSBList = TSBList;  
    } 
    
    public void setObject() {
    }
	
	@Override
	public Object getChild(int groupPosition, int childPosititon) 
	{
		return this._TSBList.get(groupPosition).Bulletins.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
		// The cast holds only while every Bulletins entry is a TSBDetail.
		final ProDemandHelper.TSBDetail childObject = (ProDemandHelper.TSBDetail) getChild(groupPosition, childPosition);
		 
        // The font is applied only when a row is inflated; a recycled row already carries it from
        // its first inflation.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_listview_item_tsb, null);
            
            Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/roboto-light.ttf");
			Utilities.applyFonts(convertView, font);
        }
 
        TextView TitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
        TextView DateTextView = (TextView) convertView.findViewById(R.id.DateTextView);
        TextView ReferenceTextView = (TextView) convertView.findViewById(R.id.ReferenceTextView);
        
        TitleTextView.setText(childObject.Title);
        DateTextView.setText(childObject.PublicationDate);
        // ReferenceNumber is joined after a fixed prefix, so a reference of 42 shows as "Ref #42".
        ReferenceTextView.setText("Ref #" + childObject.ReferenceNumber);
        
        return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this._TSBList.get(groupPosition).Bulletins.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._TSBList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._TSBList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup parent) {
		
		ProDemandHelper.TSBHeader headerTitle = (ProDemandHelper.TSBHeader) getGroup(groupPosition);
        if (view == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = infalInflater.inflate(R.layout.expandable_listview_group, null);
            
            Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/roboto-light.ttf");
			Utilities.applyFonts(view, font);
        }
 
        TextView DescriptionTextView = (TextView) view.findViewById(R.id.DescriptionTextView);
        // The number shown comes from the header's Count field, not from Bulletins.size(), which
        // decides how many child rows appear; a header named Engine with Count 3 reads "Engine
        // (3)".
        DescriptionTextView.setText(headerTitle.Name + " (" + headerTitle.Count + ")");
 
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
