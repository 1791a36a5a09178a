package de.symetix.mappecc.client.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.symetix.mappecc.client.android.R;

import java.util.LinkedList;
import java.util.List;

/**
 * AccordionAdapter, which implements the behaviour of one accordion element.
 */
public class AccordionAdapter extends ArrayAdapter<AccordionElement> {
	/** The context. */
	private Context context;
	
	/** The data. */
	private List<AccordionElement> mData = new LinkedList<AccordionElement>();
	
	/** The element container. */
	private int accordionElementContainer;

	
	/**
	 * Instantiates a new accordion adapter.
	 * 
	 * @param con
	 *            the con
	 * @param accordionElementContainer
	 *            the accordion element container
	 * @param data
	 *            the data
	 */
	public AccordionAdapter(Context con, int accordionElementContainer, List<AccordionElement> data) {
		// mData holds the same list that is passed to ArrayAdapter. Positions given to getView
		// index into it.
		super(con, accordionElementContainer, data);
		context = con;
		mData = data;
		this.accordionElementContainer = accordionElementContainer;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	/**
	 * Gets the custom view.
	 * 
	 * @param position
	 *            the position
	 * @param convertView
	 *            the convert view
	 * @param parent
	 *            the parent
	 * @return the custom view
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// A new row is inflated on every call because convertView is never reused. attachToRoot is
		// false because the list adds the row itself.
		View row = inflater.inflate(accordionElementContainer, parent, false);

		TextView headerText = (TextView) row.findViewById(R.id.accordion_headertext);
		headerText.setText(mData.get(position).getHeaderText());
		LinearLayout accordionElementContainerLayout = (LinearLayout) row.findViewById(R.id.accordion_element_container);
		RelativeLayout headerLayout = (RelativeLayout) row.findViewById(R.id.accordion_rl_header);
		TextView headerSymbol = (TextView) row.findViewById(R.id.accordion_arrow);

		// The container is shown whether or not the element is selected. Only the header symbol
		// and background change.
		accordionElementContainerLayout.setVisibility(View.VISIBLE);
		// isSelected returns a Boolean that is unboxed here. An element whose selected state was
		// never set throws NullPointerException.
		if (mData.get(position).isSelected()) {
			headerSymbol.setText("");
			headerLayout.setBackgroundColor(context.getResources().getColor(R.color.accordion_header_background_selected));
		} else {
			// Only unselected headers show the arrow. Selected headers get an empty symbol.
			headerSymbol.setText("\u25BC");	// arrow symbol downwards
			headerLayout.setBackgroundColor(context.getResources().getColor(R.color.accordion_header_background));
		}
		
		return row;
	}
}
