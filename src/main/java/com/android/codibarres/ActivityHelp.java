/*
 * Shows an HTML help page chosen by the nameOfActivity extra, which names the screen asking for
 * help. onCreate compares that name with each screen's string resource in turn and loads the
 * matching raw HTML resource into a WebView. The name "main" loads the about page and changes the
 * title, and any other name loads a no-help page. Each page is read whole into memory by
 * readTextFromResource before loading, and both the back button and system back close with a fade.
 */
package com.android.codibarres;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.android.codibarres_ddbb.DBAdapter;
import com.ralvolin.gestionproductos.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActivityHelp extends AppCompatActivity {

    private Button btnVolver;

    private WebView webView;
    private String nameOfActivity;
    private DBAdapter dba;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        dba = new DBAdapter(getApplicationContext());
        dba.open();

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            nameOfActivity = extras.getString("nameOfActivity");

        btnVolver = findViewById(R.id.btnVolver);
        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();

        // Only sets the fallback encoding; every load call below also names utf-8 itself.
        settings.setDefaultTextEncodingName("utf-8");

        // compareTo returning 0 means exact string equality, and the first matching branch wins.
        if (nameOfActivity.compareTo(getResources().getString(R.string.activityProductos)) == 0)
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_productos), "text/html","utf-8",null);
        else if (nameOfActivity.compareTo(getResources().getString(R.string.activityParametros)) == 0)
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_parametros), "text/html","utf-8",null);
        else if (nameOfActivity.compareTo(getResources().getString(R.string.activityBBDD)) == 0)
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_bbdd), "text/html","utf-8",null);
        else if (nameOfActivity.compareTo(getResources().getString(R.string.activityExport)) == 0)
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_export), "text/html","utf-8",null);
        else if (nameOfActivity.compareTo(getResources().getString(R.string.activity_pedido_det)) == 0)
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_detalle_bbdd), "text/html","utf-8",null);
        else if (nameOfActivity.compareTo(getResources().getString(R.string.activityImport)) == 0)
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_import), "text/html","utf-8",null);
        else if (nameOfActivity.compareTo(getResources().getString(R.string.cat_activityCatalogo)) == 0)
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_catalogo), "text/html","utf-8",null);
        else if (nameOfActivity.compareTo(getResources().getString(R.string.cat_activityCatalogoResults)) == 0)
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_catalogo_resultado), "text/html","utf-8",null);
        else if (nameOfActivity.compareTo(getResources().getString(R.string.activityFrequent)) == 0)
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_productos_frecuentes), "text/html","utf-8",null);
        else if (nameOfActivity.compareTo(getResources().getString(R.string.activityEnviarPedido)) == 0)
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_confirmacion), "text/html","utf-8",null);
        else if(nameOfActivity.compareTo("main") == 0) {
            // With a null base URL the page is treated as loaded from about:blank, so relative
            // links in it resolve to no site.
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_main), "text/html", "utf-8", null);
            // Only this branch changes the window title, to the about text.
            setTitle(R.string.sAcercaDe);
        }
        else
            webView.loadDataWithBaseURL(null, readTextFromResource(R.raw.help_nohelp), "text/html","utf-8",null);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Copies the raw resource one byte at a time into memory, then turns the bytes into text with
     * the platform default charset. On an IOException the stack trace is printed and whatever
     * bytes were read so far are returned.
     */
    private String readTextFromResource(int resourceId) {
        InputStream raw = getResources().openRawResource(resourceId);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int i;
        try {
            i = raw.read();
            while (i != -1)
            {
                stream.write(i);
                i = raw.read();
            }
            raw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream.toString();
    }

}
