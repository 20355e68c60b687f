package net.alvetix.android;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header rows above the tiles. Each header fills the first cell of its own row and
 * is drawn across the whole width; invisible placeholders of the same height fill the rest of that
 * row. Every adapter set is wrapped, so the headers survive setAdapter being called again.
 */
public class HeaderGridView extends GridView {

	private final ArrayList<Header> headers = new ArrayList<Header>();
	private HeaderAdapter headerAdapter;

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * data is what getItem returns for the header's cell; isSelectable says whether that cell can
	 * be clicked.
	 */
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		Header header = new Header();
		header.container = new FullWidthLayout(getContext());
		header.container.addView(v);
		header.data = data;
		header.isSelectable = isSelectable;
		headers.add(header);
		if (headerAdapter != null) {
			headerAdapter.notifyDataSetChanged();
		} else if (getAdapter() != null) {
			setAdapter(getAdapter());
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (headers.isEmpty() || adapter == null) {
			headerAdapter = null;
			super.setAdapter(adapter);
		} else {
			headerAdapter = new HeaderAdapter(adapter);
			super.setAdapter(headerAdapter);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The column count is known only once the grid is measured.
		if (headerAdapter != null) {
			headerAdapter.setNumColumns(getNumColumns());
		}
	}

	private static class Header {
		FullWidthLayout container;
		Object data;
		boolean isSelectable;
	}

	/**
	 * Measures its header at the grid's full inner width instead of one column's.
	 */
	private class FullWidthLayout extends FrameLayout {
		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
					- HeaderGridView.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * An empty cell as tall as its row's header, so the row below starts under the header.
	 */
	private static class Placeholder extends View {
		Header header;

		Placeholder(Context context) {
			super(context);
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.container.getMeasuredHeight());
		}
	}

	/**
	 * Positions 0 to headers * columns - 1 are header rows; the wrapped adapter's items follow.
	 */
	private class HeaderAdapter extends BaseAdapter {
		private final ListAdapter adapter;
		private int numColumns = 1;

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		void setNumColumns(int columns) {
			if (columns > 0 && columns != numColumns) {
				numColumns = columns;
				notifyDataSetChanged();
			}
		}

		private int headerCells() {
			return headers.size() * numColumns;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return headerCells() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			if (position < headerCells()) {
				return position % numColumns == 0 ? headers.get(position / numColumns).data : null;
			}
			return adapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			if (position < headerCells()) {
				return -1;
			}
			return adapter.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			if (position < headerCells()) {
				return position % numColumns == 0 && headers.get(position / numColumns).isSelectable;
			}
			return adapter.isEnabled(position - headerCells());
		}

		/**
		 * The wrapped adapter's types come first, then one for headers and one for placeholders, so
		 * a tile is never handed a header or placeholder view to reuse.
		 */
		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < headerCells()) {
				return adapter.getViewTypeCount() + (position % numColumns == 0 ? 0 : 1);
			}
			return adapter.getItemViewType(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < headerCells()) {
				Header header = headers.get(position / numColumns);
				if (position % numColumns == 0) {
					// Always the same view, so the header keeps its state and text.
					return header.container;
				}
				Placeholder placeholder = convertView instanceof Placeholder ? (Placeholder) convertView
						: new Placeholder(parent.getContext());
				placeholder.header = header;
				return placeholder;
			}
			return adapter.getView(position - headerCells(), convertView, parent);
		}
	}
}
