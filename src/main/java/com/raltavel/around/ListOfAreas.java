/*
 * Lets the user pick one supported area from a list sorted by description and returns it to the
 * caller. The list comes from MyApp.globalListSupportedAreas, is ordered by orderList and is shown
 * through AreasArrayAdapter. A tap highlights the row, stores its entityId in globalArea and calls
 * doneClicked. doneClicked sends the value back in the launching intent as the "area" extra and
 * closes the screen.
 */
package com.raltavel.around;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.models.SupportedArea;
import com.thebanterapp.banter.R;

import java.util.ArrayList;

public class ListOfAreas extends BaseActivity {

	ListView listOfAreas;
	
	/**
	 * entityId of the tapped area; stays "" if doneClicked runs before any tap.
	 */
	String globalArea = "";
	
	AreasArrayAdapter areasAdapter;
	
	ArrayList<SupportedArea> listOfAreasArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_of_areas);
		
		getIntent().getExtras();
		
		makeAssociations();
		initializeScreen();
		retrieveAreas();
	}
	
	public void makeAssociations () {
		listOfAreas = (ListView) findViewById(R.id.listOfAreas);
	}
	
	public void initializeScreen () {
		
	}
	
	public void retrieveAreas () { 
		areasAdapter = new AreasArrayAdapter(this, R.layout.cell_areas, orderList(MyApp.globalListSupportedAreas));
    	listOfAreas.setAdapter(areasAdapter);
    	
    	listOfAreas.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) 
            {
                SupportedArea sA = (SupportedArea) listOfAreas.getItemAtPosition(myItemInt);
                for (int i = 0; i < listOfAreas.getChildCount(); i ++) {            	
                	// Children are only the visible rows, so child i holds adapter position
                	// firstVisible + i; with row 5 at the top, tapping position 7 turns child 2
                	// blue and the rest white.
                	if(myItemInt == listOfAreas.getFirstVisiblePosition() + i){
                		listOfAreas.getChildAt(i).setBackgroundColor(Color.BLUE);
                	}else{
                		listOfAreas.getChildAt(i).setBackgroundColor(Color.WHITE);            		
                	}	
            	}
                areasAdapter.notifyDataSetChanged();
                globalArea = sA.entityId;
                doneClicked(null);
            }
        });
    }
	
	// Selection sort by description, case-insensitive
	public ArrayList<SupportedArea> orderList (ArrayList<SupportedArea> l) {
		
		ArrayList<SupportedArea> treated = new ArrayList<SupportedArea>();
		for(int j = 0; j < l.size(); j++){
			SupportedArea last = null;
			for(int i = 0; i < l.size(); i++){
				// Each pass keeps the smallest description not yet in treated, with membership
				// checked by contains; for "beta", "Alpha", "gamma" the passes pick Alpha, beta,
				// gamma. An empty input returns an empty list.
				if((last == null || l.get(i).description.compareToIgnoreCase(last.description) < 0) && (!treated.contains(l.get(i)))){
					last = l.get(i);
				}
			}
			treated.add(last);
		}
		return treated;
	}
	
	public class VisualCell {
		TextView area;
		TextView areaId;
	}
	
	public class AreasArrayAdapter extends ArrayAdapter<SupportedArea> {
        private Context context; 
        private int layoutResourceId;    
        private ArrayList<SupportedArea> data = null;
        
        /**
         * One VisualCell is shared by all rows, so every row's tag refers to the same object,
         * holding the views of the row bound last.
         */
        public VisualCell vC;
        
        public AreasArrayAdapter(Context context, int layoutResourceId, ArrayList<SupportedArea> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
            
            this.vC =  new VisualCell();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	SupportedArea areaItem = getItem(position);
        	
            View row = convertView;
            
            if (row == null) {
            	row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
            }
            
            TextView textArea = (TextView)row.findViewById(R.id.textArea);
            TextView textAreaId = (TextView)row.findViewById(R.id.textAreaId);
        	
        	textArea.setText(areaItem.description);
        	textAreaId.setText(areaItem.entityId);
            this.vC.area = textArea;
            this.vC.areaId = textAreaId;
            row.setTag(this.vC);

            return row;
            
        }
    }
	
	public void doneClicked (View v) {
		// The launching intent is reused as the result, carrying the chosen entityId under "area".
		Intent i = getIntent();
        i.putExtra("area", globalArea);
        setResult(RESULT_OK, i);
        finish();
	}
	
}
