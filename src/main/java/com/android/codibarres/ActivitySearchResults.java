/*
 * Reads the three search filters from the starting intent and queries the local catalogue with
 * them. The matches are shown in a vertical list whose adapter also gets this activity. A tap on
 * the expanded-image area hides it again, which closes a photo that a card opened.
 */
package com.android.codibarres;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.codibarres_ddbb.Product;
import com.ralvolin.gestionproductos.R;

import java.util.List;

/**
 * Products of the catalogue that match the search of ActivityCatalogo (extras "familia",
 * "subfamilia" and "desc"), one card each, with the full-size photo viewer the cards open.
 */
public class ActivitySearchResults extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        nameOfActivity = getResources().getString(R.string.cat_activityCatalogoResults);
        enableBack();
        // Keeps the catalogue entry selected in the action bar's navigation, since these results
        // come from that screen.
        actionBar.setSelectedNavigationItem(positionOfActivity(getResources().getString(R.string.cat_activityCatalogo)));

        DBAdapter dba = new DBAdapter(getApplicationContext());
        dba.open();

        Bundle extras = getIntent().getExtras();
        // Without extras, all three filters stay null and are passed to the query as such.
        String familia = null, subfamilia = null, desc = null;
        if (extras != null) {
            familia = extras.getString("familia");
            subfamilia = extras.getString("subfamilia");
            desc = extras.getString("desc");
        }
        // A null article code groups the EANs of one article into one card.
        List<Product> products = dba.findProducts(familia, subfamilia, desc, null);

        RecyclerView recyclerView = findViewById(R.id.recyclerResults);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ProductListAdapter(products, this));

        // The viewer covers the list. Tapping anywhere on it sets it to GONE, so it takes no more
        // room or touches until it is shown again.
        findViewById(R.id.expanded_image_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
    }
}
