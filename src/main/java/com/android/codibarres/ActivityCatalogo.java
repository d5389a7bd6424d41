/*
 * Catalogue search form: family and subfamily spinners are loaded from the database alongside a
 * description field, and searching opens ActivitySearchResults with the chosen filters as extras.
 * Position 0 in either spinner counts as no filter. Choosing a family above position 0 reloads the
 * subfamilies, while position 0 clears them. The search button is enabled only when the
 * description has text or a family above position 0 is selected. That state is rechecked after
 * each text edit, each family change and each click. A notice is shown while a shared preference
 * flag marks a file as downloading.
 */
package com.android.codibarres;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.utils.SharedPreferenceUtils;
import com.ralvolin.gestionproductos.R;

import java.util.ArrayList;

public class ActivityCatalogo extends ActionBarActivity {

	/**
	 * This screen opens its own adapter because the base class's adapter is private.
	 */
	private DBAdapter dba; 
	private Spinner spinnerFamilias, spinnerSubfamilias;
	private EditText editTextDesc;
	private Button btnBuscar;
	
	/**
	 * Indices in these lists match spinner positions, so the listener and search read the chosen
	 * value with get(position).
	 */
	ArrayList<String> familias = new ArrayList<String>();
	ArrayList<String> subfamilias = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalogo);

		nameOfActivity = getResources().getString(R.string.cat_activityCatalogo);
		// Turns on Up, so the home button finishes this screen.
		enableBack();
		
		actionBar.setSelectedNavigationItem(positionOfActivity(getResources().getString(R.string.cat_activityCatalogo)));
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		// Runs after setContentView so findViewById can resolve the layout's views.
		initializeUI();
	}
	
	private void initializeUI(){
		dba = new DBAdapter(getApplicationContext());
		dba.open();
		
		spinnerFamilias = (Spinner) findViewById(R.id.spinnerFamilia);
		spinnerSubfamilias = (Spinner) findViewById(R.id.spinnerSubfamilia);
		editTextDesc = (EditText) findViewById(R.id.editTextDesc);
		btnBuscar = (Button) findViewById(R.id.btnBuscar);
		
		// Family comes before subfamily setup, but both run before any selection callback, which
		// uses the subfamily adapter and the views fetched above.
		initializeSpinnerFamilias();
		initializeSpinnerSubfamilias();
		initializeEditText();
		initializeButton();
		showMessageImporting();
	}

	private void showMessageImporting() {
		boolean downloadingFile = SharedPreferenceUtils.getInstance(this).getBoolanValue("is_downloaded_file",
				false);
		
		TextView messageImporting = (TextView)findViewById(R.id.messageImporting);
		// The preference key is read with a default of false, so the notice stays hidden when the
		// key is absent.
		messageImporting.setVisibility(downloadingFile ? View.VISIBLE : View.GONE);
	}
	
	private void initializeEditText() {
		editTextDesc.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				setButtonStatus();
			}
		});
		
	}

	private void initializeButton() {
		btnBuscar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rechecks the state first, so the click acts on the current text and selection.
				setButtonStatus();
					
				// v is the search button itself, so this checks its freshly set enabled state.
				if(v.isEnabled()){
					search();
				}

			}
		});
		
	}

	private void search() {
		Intent i = new Intent(this, ActivitySearchResults.class);
		
		
		// Position 0 means no family, so the extra is left out.
		if(spinnerFamilias.getSelectedItemPosition() > 0){
			i.putExtra("familia", familias.get(spinnerFamilias.getSelectedItemPosition()));
		}
		
		if( spinnerSubfamilias.getSelectedItemPosition() > 0){
			i.putExtra("subfamilia", subfamilias.get(spinnerSubfamilias.getSelectedItemPosition()));
		}
		
		// The description is always sent, even when it is empty.
		i.putExtra("desc", editTextDesc.getText().toString());
		
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void initializeSpinnerFamilias() {
		
		// familias is replaced by the database result before the adapter is built on it.
		familias = dba.getFamilias();			
		ArrayAdapter<String> familiesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, familias);
		familiesAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinnerFamilias.setAdapter(familiesAdapter);						
		// A position of -1 is passed here, so no specific entry is requested at start.
		spinnerFamilias.setSelection(-1);							
			
		spinnerFamilias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
				// Position above 0 loads that family's subfamilies; position 0 clears them.
				if(selectedPosition>0){
					populateSpinnerSubfamilias(familias.get(selectedPosition));					
				}else{
					cleanSpinnerSubfamilias();
				}
				
				setButtonStatus();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With a null family, the method only clears and refreshes the subfamily list.
				populateSpinnerSubfamilias(null);
				setButtonStatus();				
			}
		});
		
	}

	private void setButtonStatus() {
		// Example: empty text with the family at 0 disables the button; a subfamily alone never
		// enables it.
		boolean enabled = editTextDesc.getText().length() > 0 || spinnerFamilias.getSelectedItemPosition() > 0;

		btnBuscar.setEnabled(enabled);
		
	}

	private void initializeSpinnerSubfamilias() {
		ArrayAdapter<String> subfamilyAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, subfamilias);
		subfamilyAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinnerSubfamilias.setAdapter(subfamilyAdapter);						
		spinnerSubfamilias.setSelection(-1);	
		
	}

	/**
	 * Clears the adapter, then adds the new subfamilies in the same order as subfamilias, so
	 * search can read the chosen value by position.
	 */
	private void populateSpinnerSubfamilias(String family) {
		((ArrayAdapter<String>)spinnerSubfamilias.getAdapter()).clear();
		
		if(family != null){
			subfamilias = dba.getSubFamilias(family);
			((ArrayAdapter<String>)spinnerSubfamilias.getAdapter()).addAll(subfamilias);			
		}		
		
		((ArrayAdapter<String>)spinnerSubfamilias.getAdapter()).notifyDataSetChanged();
	}	
	
	private void cleanSpinnerSubfamilias() {
		((ArrayAdapter<String>)spinnerSubfamilias.getAdapter()).clear();
		((ArrayAdapter<String>)spinnerSubfamilias.getAdapter()).notifyDataSetChanged();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
	}	

}
