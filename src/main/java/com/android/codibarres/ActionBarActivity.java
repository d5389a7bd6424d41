/*
 * Base class for screens that move between one another through a drop-down list in the action bar.
 * onCreate opens a database adapter, builds six screen titles from string resources and binds them
 * to the bar in list mode. Choosing an entry finishes the current screen and starts the matching
 * one, unless the entry is the current screen's own title. The listener and the help menu both
 * read nameOfActivity, so subclasses set it in their own onCreate after calling super. The options
 * menu opens help, jumps home, and handles Up only after enableBack has been called.
 */
package com.android.codibarres;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.codibarres_ddbb.DBAdapter;
import com.ralvolin.gestionproductos.R;

/**
 * Esta clase se va a usar como clase padre de todas las actividades que implementen 
 * un menu con un spinner como navegación.
 * -Tendrá el código necesario para implementas este menú.
 *
 */
public abstract class ActionBarActivity extends AppCompatActivity {

	/************************************
	 * Atributos
	 ************************************/
	protected ActionBar actionBar;
	/**
	 * Title of the concrete screen, set by each subclass; the listener compares it with the chosen
	 * entry so that picking the current screen starts nothing, and help receives it as an extra.
	 */
	protected String nameOfActivity;
	ActionBar.OnNavigationListener navigationListener;
	protected String[] actions;
	protected ArrayAdapter<String> adapter;
	/**
	 * The first navigation callback is ignored and clears this flag; only later callbacks are
	 * treated as choices that may open a screen.
	 */
	protected boolean firstClickOnSpinner = true;
	/**
	 * Up/Home finishes the screen only while this is true; enableBack sets it.
	 */
	protected boolean enableBack = false;
	
	private DBAdapter dba;

	/************************************
	 * Otros Métodos
	 ************************************/
	/**
	 * Standard Android on create method that gets called when the activity
	 * initialized.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inicializar BBDD
		dba = new DBAdapter(getApplicationContext());
		dba.open();

		// The order of this array fixes the drop-down positions: 0 parameters, 1 products, 2
		// database, 3 import, 4 catalogue, 5 frequent products. positionOfActivity searches it by
		// title.
		actions = new String[] { getResources().getString(R.string.activityParametros),
				getResources().getString(R.string.activityProductos), getResources().getString(R.string.activityBBDD),
				getResources().getString(R.string.activityImport),getResources().getString(R.string.cat_activityCatalogo),
				getResources().getString(R.string.activityFrequent)};
		actionBar = getSupportActionBar();
		// In list mode the bar shows the adapter's entries as a drop-down, and selection changes
		// reach navigationListener.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		adapter = new ArrayAdapter<>(getBaseContext(), R.layout.spinner_dropdown, actions);
		navigationListener = new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// Swallowing this first call returns false and does no navigation.
				if (firstClickOnSpinner) {
					firstClickOnSpinner = false;
					return false;
				} else {
					// Products is guarded: it opens only when the parameter table has at least one
					// row; otherwise a toast is shown, the selection moves to the parameters entry
					// and the callback returns false.
					if (actions[itemPosition].compareTo(getResources().getString(R.string.activityProductos)) == 0
							&& nameOfActivity.compareTo(getResources().getString(R.string.activityProductos)) != 0) {

						// Comprobación de que los parametros están registrados
						Cursor parametros = dba.fetchAllParametros();

						if (parametros.getCount() != 0) {
							parametros.close();

							// Finishing before starting the next screen makes screens replace one
							// another rather than pile up on the back stack.
							finish();
							Intent i = new Intent(ActionBarActivity.this, ActivityProductos.class);
							startActivity(i);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

						} else {
							parametros.close();
							Toast.makeText(getApplicationContext(), "Revise los parámetros de la aplicación",
									Toast.LENGTH_LONG).show();
							// The parameters entry's position is looked up by title, so it follows
							// the array order above (0 here).
							actionBar.setSelectedNavigationItem(positionOfActivity(getResources().getString(
									R.string.activityParametros)));
							return false;
						}
					} else if (actions[itemPosition].compareTo(getResources().getString(R.string.activityParametros)) == 0
							&& nameOfActivity.compareTo(getResources().getString(R.string.activityParametros)) != 0) {
						finish();

						Intent i = new Intent(ActionBarActivity.this, ActivityParametros.class);
						startActivity(i);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

					} else if (actions[itemPosition].compareTo(getResources().getString(R.string.activityBBDD)) == 0
							&& nameOfActivity.compareTo(getResources().getString(R.string.activityBBDD)) != 0) {
						finish();

						Intent i = new Intent(ActionBarActivity.this, ActivityBBDD.class);
						startActivity(i);

						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

					} else if (actions[itemPosition].compareTo(getResources().getString(R.string.activityImport)) == 0
							&& nameOfActivity.compareTo(getResources().getString(R.string.activityImport)) != 0) {
						finish();

						Intent i = new Intent(ActionBarActivity.this, ActivityImport.class);

						startActivity(i);

						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

					} else if (actions[itemPosition].compareTo(getResources().getString(R.string.cat_activityCatalogo)) == 0
							&& nameOfActivity.compareTo(getResources().getString(R.string.cat_activityCatalogo)) != 0) {
						finish();

						Intent i = new Intent(ActionBarActivity.this, ActivityCatalogo.class);
						startActivity(i);

						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

					} else if (actions[itemPosition].compareTo(getResources().getString(R.string.activityFrequent)) == 0
							&& nameOfActivity.compareTo(getResources().getString(R.string.activityFrequent)) != 0) {
						finish();

						Intent i = new Intent(ActionBarActivity.this, ActivityFrequentProducts.class);
						startActivity(i);

						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

					}
				}
				// Reached for every branch except the first call and the missing-parameters case,
				// including when the chosen entry is the current screen.
				return true;
			}

		};
		actionBar.setListNavigationCallbacks(adapter, navigationListener);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Standard Android method that inflates the options menu of the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Standard Android method for managing clicks on the menu bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			if(enableBack){
				finish();
			}			
			break;

		case R.id.menuHelp: {
			Intent openHelper = new Intent(ActionBarActivity.this, ActivityHelp.class);
			openHelper.putExtra("nameOfActivity", nameOfActivity);
			startActivity(openHelper);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		}
		case R.id.menuHome: {

			Intent intent = new Intent(getApplicationContext(), com.android.codibarres.MainActivity.class);
			// With CLEAR_TOP, if MainActivity is already in the task the screens above it are
			// removed and it comes to the front.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

			break;
		}

		default:
			return super.onOptionsItemSelected(item);
		}

		// Each matched menu item is reported as consumed; unmatched ones go to the superclass.
		return true;
	}	
	
	/**
	 * Uses actionBar, so it must be called after super.onCreate has assigned it.
	 */
	protected void enableBack(){
		enableBack = true;
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Exact string match over actions; returns 0 when no title matches, so an unknown name selects
	 * the parameters entry.
	 */
	protected int positionOfActivity(String nameOfActivity) {
		int i, position;
		for (i = 0; i < actions.length; i++) {
			if (actions[i].compareTo(nameOfActivity) == 0) {
				position = i;
				return position;
			}
		}
		return 0;
	}	
	
}
