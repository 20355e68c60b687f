/*
 * Concatenates several child adapters into one list adapter and puts a header row before each
 * child when withHeader is true. Positions are mapped by walking the sections in order and
 * subtracting each section's size (its count plus one for the header) until the position falls
 * inside one. getItem, getItemViewType and getView repeat that same walk, so they must stay in
 * step. Without headers, only the first section is shown. Changes made through addSection,
 * refreshSections or removeAll reach the list only after the caller notifies it or sets the
 * adapter.
 */
package net.alvetix.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Combines several adapters into one big grouped adapter
 *
 */
public class SectionedAdapter extends BaseAdapter {
    
    private final List<Section> sections = new ArrayList<>();
    private final LayoutInflater mInflater;
    
    /**
     * Inflates a new header on every call and ignores convertView and index.
     */
    protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
        TextView result = (TextView) mInflater.inflate(R.layout.header, null);
        result.setText(caption);
        return (result);
    }
    
    private boolean withHeader;
    
    public SectionedAdapter(LayoutInflater inflater, boolean withHeader) {
    	mInflater = inflater;
    	this.withHeader = withHeader;
    }
    
    class Section {
        String caption;
        Adapter adapter;                
        
        Section(String caption, Adapter adapter) {
        	// Two spaces are appended to every caption, so "S1" shows as "S1  ".
        	this.caption = caption + "  ";
    		this.adapter = adapter;
        }

    }
    
    public void setWithHeader(boolean withHeader) {
    	this.withHeader = withHeader;
    }
    
    public void addSection(String caption, Adapter adapter) {
    	sections.add(new Section(caption, adapter));
    }
    
    /**
     * Drops every section whose adapter has no rows; removal goes through the iterator so the list
     * can change during the loop.
     */
    public void refreshSections(){
    	for (Iterator<Section> iterator = sections.iterator(); iterator.hasNext();) {
    		if(iterator.next().adapter.getCount() == 0)
    			iterator.remove();
    	}
    }
    
    public void removeAll(){
    	sections.clear();
    }
    
	/**
	 * With sections of 2 and 3 rows, position 0 is A's header, 1–2 are A's rows, 3 is B's header
	 * and 4–6 are B's rows. Position 5 subtracts 3 for A and returns B's item 1. A header position
	 * returns the Section itself, and a position past the end gives null.
	 */
	public Object getItem(int position) {
		if (!withHeader) {
			return sections.get(0).adapter.getItem(position);
		}
        for (Section section : sections) {
            if (position == 0) {
            	return section;
            }
            
            int size = section.adapter.getCount() + 1;
            
            if (position < size) {
            	return (section.adapter.getItem(position - 1));
            }

			position -= size;
        }
        
        return (null);
    }

    @Override
    public int getCount() {
        int total = 0;

        if (!withHeader) {
        	if (sections.size() > 0) {
        		return (sections.get(0).adapter.getCount());
        	}
        	
        	return 0;
        }
        
        for (Section section : sections) {
            // With headers, every section adds one row, even an empty one: sections of 2 and 3
            // rows count 7.
            total += section.adapter.getCount() + 1;
        }
        return total;
    }
    
    @Override
    public int getViewTypeCount() {
    	// One type for headers plus each child's count, never below 1, since ListView needs a
    	// positive type count.
    	int total = withHeader ? 1 : 0;
    	for (Section section : sections) {
    		total += section.adapter.getViewTypeCount();
    	}
    	
    	return total < 1 ? 1 : total;
    }
    
    /**
     * Row types start at 1 and are offset by the type counts of
     * earlier sections: if A has 2 types and B has 1, A's rows use 1–2 and B's use 3.
     */
    private static final int TYPE_SECTION_HEADER = 0;
    
    @Override
    public int getItemViewType(int position) {
    	int type = TYPE_SECTION_HEADER + 1;
    	// The header test sits inside the loop, so with no sections even position 0 gives
    	// IGNORE_ITEM_VIEW_TYPE.
    	for (Section section : sections) {
    		if ((position == 0) && withHeader) {
    			return TYPE_SECTION_HEADER;
    		}
    		
    		int size = section.adapter.getCount() + 1;
    		
    		if (position < size) {
    			return (type + section.adapter.getItemViewType(position - 1));
    		}

    		position -= size;
    		type += section.adapter.getViewTypeCount();
    	}
     
    	return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean isEnabled(int position) {
    	// Header rows cannot be clicked; a position past the end yields IGNORE_ITEM_VIEW_TYPE and
    	// so counts as enabled.
    	return getItemViewType(position) != TYPE_SECTION_HEADER;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if (sections.isEmpty()) {
    		return null;
    	}
    	
    	if (!withHeader) {
    		return (sections.get(0).adapter.getView(position, convertView, parent));
    	}
    	int index = 0;
        for (Section section : sections) {
            if (position == 0) {
            	return (getHeaderView(section.caption, index, convertView, parent));
            }

            int size = section.adapter.getCount() + 1;
            
            if (position < size) {
            	// convertView is passed to the child unchanged; the per-section type offsets keep
            	// ListView from recycling a header or another section's row into this call.
            	return (section.adapter.getView(position - 1, convertView, parent));
            }

          position -= size;
          index++;
        }
        
        return (null);
   }

    public boolean areAllItemsSelectable() {
            return (false);
    }

    @Override
    public long getItemId(int position) {
            // The id is the flattened position, so ids shift whenever sections are added or
            // removed.
            return (position);
    }
}
