/*
 * Combines several child adapters into one flat list adapter whose positions run through the
 * sections in the order they were added. Each lookup walks the shared section list and subtracts
 * each section's count until the position falls inside one section, then delegates to that
 * section's adapter. getCount and getViewTypeCount sum over the same list. remove and removeAll
 * notify observers after changing it, while addSection does not.
 */
package net.alvetix.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SectionedAdapterDiffRows extends BaseAdapter {

    protected View getHeaderView(String caption, int index, View convertView,
            ViewGroup parent) {
        // Inflates a new header row every time and does not reuse convertView.
        TextView result = (TextView) mInflater.inflate(R.layout.header, null);
        result.setText(caption);
        return (result);
    }


    class Section {
        String caption;
        Adapter adapter;


        Section(String caption, Adapter adapter) {
            // captions are padded with two trailing spaces
            this.caption=caption+"  ";
            this.adapter = adapter;
        }
    }

    /**
     * Order here sets the order of positions, and every lookup walks it from the start.
     */
    private final List<Section> sections = new ArrayList<Section>();
    private static int TYPE_SECTION_HEADER;
	private final LayoutInflater mInflater;

	public SectionedAdapterDiffRows(LayoutInflater inflater) {
		
		mInflater = inflater;
	}
    
    public void addSection(String caption, Adapter adapter) {
        sections.add(new Section(caption, adapter));
    }
    

    /**
     * An index outside the list throws IndexOutOfBoundsException, which is caught, so nothing
     * changes and observers are not notified.
     */
    public void remove( int index){
        try {
            sections.remove(index);

            notifyDataSetChanged();

        } catch(IndexOutOfBoundsException e) {
        }
    }
    
    public void removeAll() {
        sections.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // With sections of sizes 3 and 5, position 4 is not below 3 and becomes 1, then 1 < 5
        // returns item 1 of the second adapter.
        for(Section section : this.sections) {
            int size = section.adapter.getCount();

            if(position < size) return section.adapter.getItem(position);

            position -= size;
        }
        // Reached when the position is at or beyond the total count.
        return null;
    }

    @Override
    public int getCount() {
    	int total = 0;
        for(Section section : this.sections)
        	total +=section.adapter.getCount();
        return total;
    }

    @Override
    public int getViewTypeCount() {
    	
        int total = 0;
        for(Section section : this.sections)
        	total += section.adapter.getViewTypeCount(); 
        // With no sections the sum is zero, and it is raised to one because a ListView rejects a
        // view type count below one.
        if (total < 1) total=1; 
        return total;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        // Walks the sections the same way getItem does and returns null past the end.
        for(Section section : this.sections) {
            int size = section.adapter.getCount();

            if(position < size) {
            	convertView = section.adapter.getView(sectionnum, convertView, parent);
            	return convertView;
            }

            position -= size;
            sectionnum++;
        }
        return null;
    }


	public boolean areAllItemsSelectable() {  return false; }
    
    
    @Override
    public long getItemId(int position) { return(position); }
    
    
    
    @Override
    public boolean isEnabled(int position) { return(true); }
}
