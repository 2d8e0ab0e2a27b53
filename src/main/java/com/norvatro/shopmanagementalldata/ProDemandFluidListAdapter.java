/*
 * Backs an expandable list of fluid specifications. Each group is a fluid header shown by its
 * Name. Each child is a fluid detail showing its application, a combined volume line, its StdHeavy
 * value, its fluid spec and an optional note. Groups reuse the same group layout as the estimator
 * header adapter, while children use their own fluid layout. Views are inflated and given the font
 * only when the list offers no recycled view, and the texts and the note's visibility are set
 * again on each call.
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

public class ProDemandFluidListAdapter extends BaseExpandableListAdapter
{
	private Context _context;
    // header titles
    private List<ProDemandHelper.FluidHeader> _FluidList;
    
    public ProDemandFluidListAdapter(Context context, List<ProDemandHelper.FluidHeader> FluidList) {

        this._context = context;
        this._FluidList = FluidList;
    }

    public void setObject() {
    	
    }	
    
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Reads from the group's Items; the child index must stay below getChildrenCount for that
        // group.
        return this._FluidList.get(groupPosition).Items.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Repeats across groups, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        final ProDemandHelper.FluidDetail childObject = (ProDemandHelper.FluidDetail) getChild(groupPosition, childPosition);
 
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_listview_item_fluid, null);

            // Apply font
            Typeface font =  Typeface.createFromAsset(_context.getAssets(),"fonts/roboto-light.ttf");
    		Utilities.applyFonts(convertView, font);
        }
 
        TextView ApplicationTextView = (TextView) convertView.findViewById(R.id.ApplicationTextView);
        TextView VolumeTextView = (TextView) convertView.findViewById(R.id.VolumeTextView);
        TextView StdHvyTextView = (TextView) convertView.findViewById(R.id.StdHvyTextView);
        TextView FluidSpecTextView = (TextView) convertView.findViewById(R.id.FluidSpecTextView);
        TextView NoteTextView = (TextView) convertView.findViewById(R.id.NoteTextView);
        
        ApplicationTextView.setText(childObject.Application);
        // Builds one line from four fields, with standard units first and metric in brackets; e.g.
        // 5 qt and 4.7 L show "5 qt (4.7 L)".
        VolumeTextView.setText(childObject.StandardVolume + " " + childObject.StandardUnit + " (" + childObject.MetricVolume + " " + childObject.MetricUnit + ")");
        StdHvyTextView.setText(childObject.StdHeavy);
        FluidSpecTextView.setText(childObject.FluidSpec);
        // Visibility is set in both branches for recycled rows; an empty note hides the whole
        // line, including its "Note: " prefix.
        if (!childObject.Note.equals("")) { 
        	NoteTextView.setText("Note: " + childObject.Note);
        	NoteTextView.setVisibility(View.VISIBLE);
        }
        else
        	NoteTextView.setVisibility(View.GONE);
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._FluidList.get(groupPosition).Items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._FluidList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._FluidList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        final ProDemandHelper.FluidHeader headerTitle = (ProDemandHelper.FluidHeader) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Same group layout and DescriptionTextView as the estimator header adapter, filled
            // with the header Name.
            convertView = infalInflater.inflate(R.layout.expandable_listview_group, null);
            
            // Apply font
            Typeface font =  Typeface.createFromAsset(_context.getAssets(),"fonts/roboto-light.ttf");
    		Utilities.applyFonts(convertView, font);
        }
 
        TextView DescriptionTextView = (TextView) convertView.findViewById(R.id.DescriptionTextView);
        DescriptionTextView.setText(headerTitle.Name);
        
        return convertView;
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
