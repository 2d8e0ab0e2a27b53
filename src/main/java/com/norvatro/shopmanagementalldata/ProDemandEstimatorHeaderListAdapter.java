/*
 * Backs an expandable list in which each group is an estimator header shown by its Name, and each
 * child is one String from that header's Items list. The list passed to the constructor is kept by
 * reference, so group and child counts are read from it on every call. A row view is inflated only
 * when the list offers no recycled view, and the font is applied only at that inflation. Text is
 * set on every call, so a recycled row always shows the current entry.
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

public class ProDemandEstimatorHeaderListAdapter extends BaseExpandableListAdapter
{
	private Context _context;
    // header titles
    private List<ProDemandHelper.EstimatorHeader> _EstimatorList;
    
    public ProDemandEstimatorHeaderListAdapter(Context context, List<ProDemandHelper.EstimatorHeader> EstimatorList) {

        this._context = context;
        this._EstimatorList = EstimatorList;
    }

    public void setObject() {
    }	
    
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Children are treated as Strings: getChildView casts this result, so Items must hold only
        // strings or the cast throws.
        return this._EstimatorList.get(groupPosition).Items.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups (child 0 of every group is 0), which matches hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        final String childObject = (String) getChild(groupPosition, childPosition);
 
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root the row is not attached here; the expandable list adds the returned
            // view itself.
            convertView = infalInflater.inflate(R.layout.expandable_listview_item, null);
 
            // Apply font
            Typeface font =  Typeface.createFromAsset(_context.getAssets(),"fonts/roboto-light.ttf");
    		Utilities.applyFonts(convertView, font);
        }
 
        // Looked up on every call, since recycled views carry no holder in their tag.
        TextView text = (TextView) convertView.findViewById(R.id.DescriptionTextView);
 
        text.setText(childObject);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._EstimatorList.get(groupPosition).Items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._EstimatorList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._EstimatorList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        // The cast matches the element type of the list, so every group is an EstimatorHeader.
        final ProDemandHelper.EstimatorHeader headerTitle = (ProDemandHelper.EstimatorHeader) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
