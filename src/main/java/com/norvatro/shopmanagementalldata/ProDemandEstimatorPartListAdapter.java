/*
 * Backs an expandable list of parts. Each group is a part detail shown by its Name with an
 * optional note. Each child is one part item showing its application, an optional note, the part
 * number, call-out and price, plus a picture view toggled by whether the item has a graphic id. It
 * shares the partlabor child and group layouts with the labor adapter, so the same Line1 to Line5
 * ids carry part fields here. Views are inflated and given the font only when no recycled view is
 * passed in, and every field and visibility is set again on each call.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ProDemandEstimatorPartListAdapter extends BaseExpandableListAdapter
{
	private Context _context;
    // header titles
    private List<ProDemandHelper.EstimatorPartDetail> _EstimatorPartList;
    
    public ProDemandEstimatorPartListAdapter(Context context, List<ProDemandHelper.EstimatorPartDetail> EstimatorPartList) {

        this._context = context;
        this._EstimatorPartList = EstimatorPartList;
    }

    public void setObject() {
    	
    }	
    
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Reads the group's PartItems; getChildrenCount defines the valid range of child
        // positions.
        return this._EstimatorPartList.get(groupPosition).PartItems.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Restarts at 0 in each group; hasStableIds returns false to match.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        final ProDemandHelper.EstimatorPartItem childObject = (ProDemandHelper.EstimatorPartItem) getChild(groupPosition, childPosition);
 
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_listview_partlabor_child, null);
 
            // Apply font
            Typeface font =  Typeface.createFromAsset(_context.getAssets(),"fonts/roboto-light.ttf");
    		Utilities.applyFonts(convertView, font);
        }
 
        TextView Line1TextView = (TextView) convertView.findViewById(R.id.Line1TextView);
        TextView Line2TextView = (TextView) convertView.findViewById(R.id.Line2TextView);
        TextView Line3TextView = (TextView) convertView.findViewById(R.id.Line3TextView);
        TextView Line4TextView = (TextView) convertView.findViewById(R.id.Line4TextView);
        TextView Line5TextView = (TextView) convertView.findViewById(R.id.Line5TextView);
        // Of the two adapters sharing this layout, only this one touches the picture view.
        ImageView PictureImageView = (ImageView) convertView.findViewById(R.id.PictureImageView);
        
        Line1TextView.setText(childObject.Application);
        // Both branches set visibility, so a recycled row never keeps a note line from an earlier
        // item.
        if (!childObject.Note.equals("")) { 
            Line2TextView.setVisibility(View.VISIBLE);
            Line2TextView.setText(childObject.Note);
        }
        else
            Line2TextView.setVisibility(View.GONE);
        // Only visibility changes here; no image is assigned in this method, so the view shows
        // whatever the layout gives it.
        if (!childObject.GraphicId.equals(""))
        	PictureImageView.setVisibility(View.VISIBLE);
        else
        	PictureImageView.setVisibility(View.GONE);
        // E.g. part number "123", call-out "4" and price "9.99" show as "Part #: 123", "Item: 4"
        // and "Price: 9.99".
        Line3TextView.setText("Part #: " + childObject.PartNo);
        Line4TextView.setText("Item: " + childObject.CallOut);
        Line5TextView.setText("Price: " + childObject.Price);
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._EstimatorPartList.get(groupPosition).PartItems.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._EstimatorPartList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._EstimatorPartList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        final ProDemandHelper.EstimatorPartDetail headerTitle = (ProDemandHelper.EstimatorPartDetail) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_listview_partlabor_group, null);
            
            // Apply font
            Typeface font =  Typeface.createFromAsset(_context.getAssets(),"fonts/roboto-light.ttf");
    		Utilities.applyFonts(convertView, font);
        }
 
        TextView DescriptionTextView = (TextView) convertView.findViewById(R.id.DescriptionTextView);
        TextView NoteTextView = (TextView) convertView.findViewById(R.id.NoteTextView);
        // Unlike the labor group, only Name is shown, with no operation appended.
        DescriptionTextView.setText(headerTitle.Name);
        if (!headerTitle.Note.equals("")) { 
        	NoteTextView.setVisibility(View.VISIBLE);
        	NoteTextView.setText(headerTitle.Note);
        }
        else
        	NoteTextView.setVisibility(View.GONE);
        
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
