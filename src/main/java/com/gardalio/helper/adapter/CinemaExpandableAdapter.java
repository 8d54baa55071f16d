/*
 * Feeds an expandable list whose groups are header titles and whose children are cinemas, each a
 * map of string fields such as name, address, city, province and coordinates. Child lookups go
 * through the header list: a group position picks a title, and that title keys the child map, so
 * the two collections must agree. Each child row is filled from its map's fields and gets a static
 * map image for its coordinates. A tapped child row passes its view, tagged with its map, to the
 * listener given through setItemActionClickListener. setItems swaps both collections and asks the
 * list to redraw.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardalio.webtic2.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaExpandableAdapter extends BaseExpandableListAdapter {
	
    private Context _context;
    private List<String> _listDataHeader; // header titles
    /**
     * Every title in _listDataHeader must be a key here, because getChild and getChildrenCount
     * call methods on the list looked up under it.
     */
    private HashMap<String, List<HashMap<String, String>>> _listDataChild; // child data keyed by header title
    /**
     * Must be set before a child row is tapped, since onClickListener calls it directly.
     */
    protected OnItemActionClickListener itemActionClickListener;
    public interface OnItemActionClickListener { void onClick(View view); }

    public CinemaExpandableAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<HashMap<String, String>>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the group's title, then the child list stored under that title. It returns null
        // only when either collection is null, and getChildView then binds nothing.
        return this._listDataHeader != null && this._listDataChild != null ? 
        		this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child's position within its group, so children of different groups share
        // ids.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Inflates only when the list offers no recycled row; a recycled row keeps its old content
        // until the steps below overwrite it.
        if (convertView == null) {
        	LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = infalInflater.inflate(R.layout.fragment_cinema_cell, null);
        }

        @SuppressWarnings("unchecked")
		HashMap<String, String> point = (HashMap<String, String>) getChild(groupPosition, childPosition);
        
        if (point != null){
        	// The map becomes the view's tag, so the click receiver can tell which cinema was
        	// tapped from the view alone.
        	convertView.setTag(point);
    		convertView.setOnClickListener(onClickListener);
    		convertView.setClickable(true);
        
	        // The name is lowercased, capitalised word by word, and each "Uci " is turned back
	        // into "UCI ", so "UCI CINEMA ROMA" shows as "UCI Cinema Roma".
	        ImageView image = (ImageView) convertView.findViewById(R.id.cell_image);
	        TextView nome = (TextView) convertView.findViewById(R.id.cell_nome);
	        TextView address = (TextView) convertView.findViewById(R.id.cell_address);
			TextView citta = (TextView) convertView.findViewById(R.id.cell_citta);
			// Fields that are missing or empty show empty, not a recycled view's text.
			if (point.containsKey("cinema") && !point.get("cinema").equals(""))
				nome.setText(WordUtils.capitalize(point.get("cinema").toLowerCase()).replace("Uci ", "UCI "));
			else nome.setText("");
			if (point.containsKey("indirizzo") && !point.get("indirizzo").equals(""))
				address.setText(WordUtils.capitalize(point.get("indirizzo").toLowerCase()));
			else address.setText("");
			// City and province are joined, then capitalised, so "ROMA" and "RM" give "Roma, Rm".
			// If either value is missing or empty, the line is blank.
			if (point.containsKey("citta") && !point.get("citta").equals("") && point.containsKey("provincia") && !point.get("provincia").equals(""))
				citta.setText(WordUtils.capitalize(point.get("citta").toLowerCase()+", "+point.get("provincia").toLowerCase()));
			else citta.setText("");
				
			// Commas become dots, so "45,43" reads as 45.43 in the URL. The map must hold both
			// coordinate keys.
			String lat = point.get("latitudine").replace(",", ".");
			String lng = point.get("longitudine").replace(",", ".");
			// Builds a static map request centred on the coordinates, with a red marker at the
			// same point, sized 195x142 at zoom 15.
			String imgUrl = "http://maps.google.com/maps/api/staticmap?center="+lat+","+lng+"&size=195x142&zoom=15&maptype=roadmap&format=png&markers=color:red|"+lat+","+lng+"&sensor=false";
	        // Picasso loads in the background, and for a recycled ImageView it replaces any load
	        // still pending there.
	        Picasso.with(this._context).load(imgUrl).into(image);
        }
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same lookup path as getChild; with either collection null the group reports
        // zero children.
        return this._listDataHeader != null && this._listDataChild != null ? 
        		this._listDataChild.get(this._listDataHeader.get(groupPosition)).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader != null ? this._listDataHeader.get(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        // With no header list the view shows no groups, and so asks for no children.
        return this._listDataHeader != null ? this._listDataHeader.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
        	LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = infalInflater.inflate(R.layout.fragment_storicoordini_group, null);
        }

        String headerTitle = (String) getGroup(groupPosition);
        
        //set data
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.cell_text);
        lblListHeader.setText(headerTitle);
		
		ImageView arrow = (ImageView) convertView.findViewById(R.id.cell_arrow);
		// The arrow is set on every bind, because a recycled header may come from a group in the
		// other state.
		if(isExpanded)
			arrow.setImageDrawable(_context.getResources().getDrawable(R.drawable.expandableimage_top));
		else 
			arrow.setImageDrawable(_context.getResources().getDrawable(R.drawable.expandableimage_bottom));
		
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and a position does not follow its item when setItems replaces the
        // data.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report themselves not selectable; taps still reach the click listener that
        // getChildView puts on the row.
        return false;
    }
	
	/**
	 * Replaces both collections together, so the headers and the child keys stay in step, then
	 * triggers a rebind.
	 */
	public void setItems(List<String> listDataHeader, HashMap<String, List<HashMap<String, String>>> listChildData){
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
    	notifyDataSetChanged();
    }
	
	public void setItemActionClickListener(
			OnItemActionClickListener itemActionClickListener) {
		this.itemActionClickListener = itemActionClickListener;
	}
	
	/**
	 * One instance serves every child row and forwards the tapped view, whose tag is the cinema
	 * map.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			itemActionClickListener.onClick(v);
		}
	};
}
