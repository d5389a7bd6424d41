/*
 * Runs a product-entry screen for the active order. The user finds an article by typed EAN, by
 * description autocomplete or by barcode scan, then picks a quantity and a unit from a spinner and
 * saves the line through DBAdapter. loadProduct is the hub: every entry path hands it an EAN, and
 * it pads the code, fills the detail views from the local database, rebuilds the unit list,
 * restores any line already in the order and then calls ShowImage. The quantity watcher keeps the
 * unit labels in step with the typed amount, and both buttons check the same fields before
 * writing. ShowImage fetches the product photo over HTTP on a worker thread and posts the bitmap
 * back to the UI thread.
 */
package com.android.codibarres;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.codibarres_ddbb.DBAdapter;
import com.android.model.ItemSniper;
import com.android.utils.NetworkManager;
import com.android.utils.SharedPreferenceUtils;
import com.android.utils.StringUtils;
import com.android.utils.UnidadLiteral;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralvolin.gestionproductos.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityProductos extends ActionBarActivity {
    /**
     * Placeholder shown as the only autocomplete entry until real descriptions are supplied; it is
     * prompt text, not a product.
     */
    String[] item = new String[]{"Introducir más de dos letras..."};
    CustomAutoCompleteView etDescLocal;
    ArrayAdapter<String> myAdapter;
    /**
     * EAN passed in the launching intent. When it is non-empty the screen opens on that product,
     * and loadProduct skips its "already in the order" toast because the user came to edit that
     * line.
     */
    private String sEditEAN;
    /**
     * Read from the intent. When true the finish button stays hidden, and both saving a line and
     * going back return RESULT_OK to the caller.
     */
    protected boolean fromFavorites = false;

    private FrameLayout framContainerExpandedImage;
    private ImageView ivFotoProducto;
    private TextView tvUnidadesCaja;
    private TextView tvTipoUnidad;
    private TextView tvTipoUnidadPeso;
    private Spinner sCantidadtipo;
    private DBAdapter dba;
    private EditText etEAN;
    private EditText etCantidad;
    private EditText etObservaciones;
    private TextView tvGRANDE;
    private Button btnSiguiente;
    private Button btnFinalizar;
    private String sCodigoCliente;
    private Boolean bMostrarImagenes;
    /**
     * Backing list of the unit spinner, shared by loadProduct (rebuilds it per product),
     * updateSpinnerUnidadTipo (relabels it for the amount) and clearSpinnerUnidadTipo (empties
     * it). Each entry pairs the one-letter key stored with the order line and a display label.
     */
    private List<ItemSniper> listItemsCantidadTipo;
    private int imageProductSizeDefault;
    private ImageView ivExpandedImage;
    private TextView tvCajasCapa;
    private TextView tvCajasPalet;
    private LinearLayout linearCajasCapa;
    private LinearLayout linearCajasPalet;
    /**
     * Intent extra passed along with every EAN lookup in findEAN; it stays null when the caller
     * does not supply it.
     */
    private String codigoArticulo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_productos);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // A missing "sEAN" defaults to an empty string, so the later isEmpty() checks need no
            // null test.
            sEditEAN          = extras.getString("sEAN", "");
            codigoArticulo    = extras.getString("codigoArticulo");
            enableBack        = extras.getBoolean("enableBack", false);
            fromFavorites     = extras.getBoolean("fromFavorites", false);
        } else {
            sEditEAN          = "";
        }

        // The keyboard starts hidden and is shown later only by the explicit showSoftInput calls
        // made after a product is chosen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        dba = new DBAdapter(getApplicationContext());
        // The adapter stays open for the life of the screen; every listener below and the
        // background image download read through it.
        dba.open();

        nameOfActivity = getResources().getString(R.string.activityProductos);
        if (enableBack)
            enableBack();

        actionBar.setSelectedNavigationItem(positionOfActivity(getResources().getString(R.string.activityProductos)));

        sCodigoCliente    = dba.getParametro("sCodigoCliente");
        // Boolean.valueOf gives true only for the text "true" in any letter case, so a missing or
        // different value turns images off.
        bMostrarImagenes  = Boolean.valueOf(dba.getParametro("bMostrarImagenes"));


        // Nothing can be saved without a client code, so the parameters screen is opened. finish()
        // only schedules the close, so the rest of onCreate still runs before the screen goes
        // away.
        if (sCodigoCliente.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Necesitas configurar primero la aplicación desde parametros", Toast.LENGTH_LONG).show();
            startActivity(new Intent(getApplicationContext(), ActivityParametros.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }

        ivFotoProducto      = (ImageView)  findViewById(R.id.ivFotoProducto);
        ivExpandedImage     = (ImageView) findViewById(R.id.expanded_image);
        framContainerExpandedImage =  (FrameLayout) findViewById(R.id.expanded_image_container);
        tvGRANDE              = (TextView) findViewById(R.id.tvGRANDE);
        tvTipoUnidad          = (TextView) findViewById(R.id.lProductos_tvTipoUnidad);
        tvUnidadesCaja        = (TextView) findViewById(R.id.lProductos_tvUnidadesCaja);
        tvCajasCapa           = (TextView) findViewById(R.id.lProductos_tvCajasCapa);
        tvCajasPalet          = (TextView) findViewById(R.id.lProductos_tvCajasPalet);
        linearCajasCapa       = (LinearLayout)  findViewById(R.id.linearCajasCapa);
        linearCajasPalet      = (LinearLayout)  findViewById(R.id.linearCajasPalet);
        tvTipoUnidadPeso      =  (TextView)  findViewById(R.id.lProductos_tvTipoUnidad_FacturaPeso);
        sCantidadtipo         =  (Spinner)   findViewById(R.id.lProductos_sCantidadtipo);
        etEAN                 =  (EditText)  findViewById(R.id.etEAN);
        etEAN                .  setSelectAllOnFocus(true);
        etCantidad            =  (EditText)  findViewById(R.id.lProductos_etCantidad);
        etCantidad           .  setSelectAllOnFocus(true);

        etObservaciones       =  (EditText)  findViewById(R.id.lProductos_etObservaciones);

        btnSiguiente          = (Button)    findViewById (R.id.btnSiguiente);
        btnFinalizar          = (Button)    findViewById (R.id.btnFinalizar);

        ImageButton imageButton = (ImageButton) findViewById(R.id.btnCam);

        tvGRANDE.setText(sCodigoCliente);
        // The weight label starts hidden. loadProduct shows it only for type "K" articles, and the
        // save buttons then put its text in front of the notes.
        tvTipoUnidadPeso.setVisibility(View.GONE);

        // Height the photo view has in the layout, recorded before any image is loaded.
        imageProductSizeDefault =  ivFotoProducto.getLayoutParams().height;

        listItemsCantidadTipo =  new ArrayList<>(0);
        Log.d("DEB",String.valueOf(etCantidad.getInputType()));

        // When the active order already has lines, the header shows the client code plus the
        // count; a count of 3 gives "code (3)". Finishing is offered unless the screen came from
        // favorites.
        if (dba.totalProductosPedidoActivo() > 0){
            String s = sCodigoCliente + " (" + dba.totalProductosPedidoActivo() + ")";
            tvGRANDE.setText(s);
            if (fromFavorites) {
                btnFinalizar.setVisibility(View.INVISIBLE);
            } else {
                btnFinalizar.setVisibility(View.VISIBLE);
            }

            if (sEditEAN.isEmpty()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.aProductos_Msj_AddProductoAlPedidoPendienteEnvio), Toast.LENGTH_LONG).show();
            }
        } else {
            btnFinalizar.setVisibility(View.INVISIBLE);
        }


        etDescLocal = (CustomAutoCompleteView) findViewById(R.id.myautocomplete);
        etDescLocal.addTextChangedListener(new CustomAutoCompleteTextChangedListener(this));

        myAdapter = new ArrayAdapter<String>(this, R.layout.list_view_row, item);
        etDescLocal.setAdapter(myAdapter);

        etDescLocal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                String selection = (String)parent.getItemAtPosition(pos);
                // The picked description is mapped back to its EAN and loaded. If loading leaves
                // an EAN in the field, focus moves to the quantity and the keyboard is raised 200
                // ms later, after the focus request.
                loadProduct(dba.getEANbyDesc(selection));

                if (!etEAN.getText().toString().isEmpty()) {
                    etCantidad.requestFocus();
                    etCantidad.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imgr.showSoftInput(etCantidad, 0);
                        }
                    }, 200);
                }

            }
        });

        // Pressing Next on the quantity closes the keyboard and opens the unit spinner's list with
        // performClick, so the unit is chosen right after the amount.
        etCantidad.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if (view != null && imm != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                sCantidadtipo.performClick();
                return true;
            }
            return false;
        });


        etCantidad.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) { }
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) { }
            @Override
            public void afterTextChanged(Editable arg0) {
                // Every whole-number edit relabels the spinner for that amount, and clearing the
                // field relabels it for zero.
                if (!etCantidad.getText().toString().isEmpty()){
                    int cantidad;
                    try {
                        cantidad = Integer.parseInt(etCantidad.getText().toString());
                    } catch (NumberFormatException e) {
                        // cantidades con decimales no actualizan el texto del spinner
                        return;
                    }
                    updateSpinnerUnidadTipo(cantidad);
                }else{
                    updateSpinnerUnidadTipo(0);
                }
            }

        });

        btnSiguiente.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                // A line needs an EAN, a quantity and a selected unit key. Before any product is
                // loaded, or after clearSpinnerUnidadTipo, the spinner has no selection, the key
                // stays empty and the error toast is shown.
                String sEAN             = etEAN.getText().toString();
                String sCantidad        = etCantidad.getText().toString();
                String sObservaciones   = etObservaciones.getText().toString();
                ItemSniper sCantidadTipo = (ItemSniper) sCantidadtipo.getSelectedItem();
                String key = "";
                if(sCantidadTipo != null) {
                    key =  sCantidadTipo.getKey();
                }

                if (sEAN.compareTo("") == 0
                        || sCantidad.compareTo("") == 0
                        || key.compareTo("") == 0) {
                    Toast.makeText(v.getContext().getApplicationContext(), v.getResources().getString(R.string.errorInsertProductos), Toast.LENGTH_SHORT).show();
                } else {

                    // More than one separator in total, or a separator alone, is rejected. "2,5"
                    // and "2.5" pass, while "1.2,5", "1..5" and "," do not.
                    if (StringUtils.countOccurrences(sCantidad, '.') + StringUtils.countOccurrences(sCantidad, ',') > 1 || sCantidad.matches("[.,]")) {
                        Toast.makeText(v.getContext().getApplicationContext(), v.getResources().getString(R.string.errorCantidad), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The comma becomes a dot before parsing, so "2,5" gives 2.5. A trailing
                    // separator such as "2." still parses, giving 2.0.
                    double dCantidad = Double.parseDouble(sCantidad.replace(',', '.'));


                    // For weight articles the visible weight label goes in front of the notes:
                    // label L and notes "abc" give L, a line break, then "abc". The indexOf test
                    // stops the label being added twice when the notes already contain it.
                    if (tvTipoUnidadPeso.getVisibility() == View.VISIBLE) {
                        if(sObservaciones.indexOf(tvTipoUnidadPeso.getText().toString()) < 0) { // por si queda por defecto no dupliquemos peso unidad
                            sObservaciones = tvTipoUnidadPeso.getText() + (sObservaciones.isEmpty() ? "" : ("\n" + sObservaciones));
                        }
                    }
                    dba.addPedidoProducto(sEAN, dCantidad, key, sObservaciones);

                    // The count is read again after the write, so the header includes the line
                    // just saved.
                    String s = sCodigoCliente + " (" + dba.totalProductosPedidoActivo() + ")";
                    tvGRANDE.setText(s);

                    Toast.makeText(v.getContext().getApplicationContext(), "Producto Grabado", Toast.LENGTH_SHORT).show();

                    // All inputs and the unit list are reset so the next product starts from an
                    // empty form. Clearing the EAN also fires its watcher, which puts back the
                    // placeholder photo.
                    etDescLocal.setText("");
                    etEAN.setText("");
                    etCantidad.setText("");
                    etObservaciones.setText("");
                    tvTipoUnidad.setText("");
                    tvUnidadesCaja.setText("");
                    tvTipoUnidadPeso.setVisibility(View.GONE);

                    clearSpinnerUnidadTipo();

                    if (!fromFavorites) { // si veníamos de favoritos no hay botón finalizar
                        btnFinalizar.setVisibility(View.VISIBLE);
                    }

                    // From favorites, one saved line ends the screen with RESULT_OK. Otherwise the
                    // photo returns to the placeholder and focus goes back to the EAN field for
                    // the next code.
                    if (fromFavorites) {
                        setResult(MainActivity.RESULT_OK);
                        finish();
                    } else {
                        toggleSizeImageProduct(false);
                        ivFotoProducto.setImageResource(R.drawable.product_placeholder);
                        ivFotoProducto.invalidate();
                        etEAN.requestFocus();
                    }
                }
            }
        });

        btnFinalizar.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                String sEAN             = etEAN.getText().toString();
                String sCantidad        = etCantidad.getText().toString();
                String sObservaciones   = etObservaciones.getText().toString();

                ItemSniper sCantidadTipo = (ItemSniper) sCantidadtipo.getSelectedItem();
                String key = "";
                if(sCantidadTipo != null) {
                    key =  sCantidadTipo.getKey();
                }

                // Here the separator check runs before the emptiness check. A malformed amount
                // stops the finish entirely, while an empty or incomplete form skips the save and
                // still opens the export screen.
                if (StringUtils.countOccurrences(sCantidad, '.') + StringUtils.countOccurrences(sCantidad, ',') > 1 || sCantidad.matches("[.,]")) {
                    Toast.makeText(v.getContext().getApplicationContext(), v.getResources().getString(R.string.errorCantidad), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (sEAN.compareTo("") != 0
                        && sCantidad.compareTo("") != 0
                        && key.compareTo("")  != 0) {

                    double dCantidad = Double.parseDouble(sCantidad.replace(',', '.'));

                    if (tvTipoUnidadPeso.getVisibility() == View.VISIBLE) {
                        if(sObservaciones.indexOf(tvTipoUnidadPeso.getText().toString()) < 0) { // por si queda por defecto no dupliquemos peso unidad
                            sObservaciones = tvTipoUnidadPeso.getText() + (sObservaciones.isEmpty() ? "" : ("\n" + sObservaciones));
                        }
                    }

                    dba.addPedidoProducto(sEAN, dCantidad, key, sObservaciones);

                    String s = sCodigoCliente + " (" + dba.totalProductosPedidoActivo() + ")";
                    tvGRANDE.setText(s);

                    Toast.makeText(v.getContext().getApplicationContext(), "Producto Grabado", Toast.LENGTH_SHORT).show();
                }

                // The export screen receives the current order number and the current time in
                // milliseconds. Request code 123 is matched in onActivityResult, where RESULT_OK
                // closes this screen too.
                Intent intent = new Intent(ActivityProductos.this, ActivityExport.class);
                Date date     = new Date();

                intent.putExtra("sNumPedido", dba.getParametro("sNumPedido"));
                intent.putExtra("fecha",      date.getTime());

                startActivityForResult(intent, 123);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                handler.postDelayed( new Runnable()
                {

                    @Override
                    public void run(  )
                    {

                    }
                }, 5000 );

                // The in-app scanner is started with request code 2, and its result is read from
                // the "barcode" extra in onActivityResult.
                Intent intent = new Intent(ActivityProductos.this, SampleFullScreenBarcodeActivity.class);
                startActivityForResult(intent, 2);

            }
        });

        ivFotoProducto.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The photo's drawable is read as a bitmap. Its top-left pixel becomes the
                // background of the enlarged view, so the space around the image matches its edge
                // colour.
                Bitmap bm = ((BitmapDrawable)ivFotoProducto.getDrawable()).getBitmap();
                int bgColor = bm.getPixel(0, 0);

                ivExpandedImage.setImageBitmap(bm);
                ivExpandedImage.setBackgroundColor(bgColor);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if (view != null && imm != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                // The enlarged view appears 200 ms after the keyboard is asked to hide, and a tap
                // on its container hides it again.
                ivExpandedImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        framContainerExpandedImage.setVisibility(View.VISIBLE);
                    }
                }, 200);

            }

        });


        framContainerExpandedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        etEAN.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,  int arg2, int arg3) { }
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
            @Override
            public void afterTextChanged(Editable arg0) {
                // Once the EAN is cut to fewer than two characters, the previous product's photo
                // is replaced by the placeholder. The view is looked up again by the same id.
                if(etEAN.getText().length() < 2) {
                    ivFotoProducto = (ImageView) findViewById(R.id.ivFotoProducto);
                    toggleSizeImageProduct(false);
                    ivFotoProducto.setImageResource(R.drawable.product_placeholder);
                    ivFotoProducto.invalidate();
                }
            }

        });

        // Next on the EAN field moves focus to the quantity. Losing focus then fires the listener
        // below, which is what loads the typed product.
        etEAN.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                etCantidad.requestFocus();
                return true;
            }
            return false;
        });

        etEAN.setOnFocusChangeListener(new View.OnFocusChangeListener() { // carga el producto al salir del campo EAN
            public void onFocusChange(View v, boolean hasFocus) {
                // Loading happens when focus leaves the field rather than on each keystroke, so a
                // partly typed code is never looked up.
                if(!hasFocus){
                    loadProduct(etEAN.getText().toString());
                }
            }
        });

        // When the screen is opened for a given EAN, that product is loaded at once and the
        // quantity field gets focus and the keyboard.
        if (!sEditEAN.isEmpty()){
            loadProduct(sEditEAN);
            etCantidad.requestFocus();
            etCantidad.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.showSoftInput(etCantidad, 0);
                }
            }, 200);

        }

        // A shared-preference flag decides whether the import notice is shown; a missing flag
        // counts as false.
        boolean isImporting = SharedPreferenceUtils.getInstance(this).getBoolanValue("is_downloaded_file", false);
        TextView messageImportingTextView = (TextView) findViewById(R.id.messageImporting);
        messageImportingTextView.setVisibility(isImporting ? View.VISIBLE : View.GONE);
        toggleSizeImageProduct(false);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        IntentResult scanResult;

        switch (requestCode) {

            // 123 comes from the finish button. A successful export closes this screen as well;
            // any other result leaves the user here to keep editing.
            case 123:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;

            // 2 is the in-app scanner. Its EAN goes through loadProduct like a typed code, and
            // focus moves to the quantity only if loading left an EAN in the field.
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    String scanContent = intent.getStringExtra("barcode");
                    loadProduct(scanContent);

                    if (!etEAN.getText().toString().equals("")) {
                        etCantidad.requestFocus();
                        etCantidad.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imgr.showSoftInput(etCantidad, 0);
                            }
                        }, 200);
                    }

                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorLeerCodigoBarras), Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            // Any other request code is passed to the ZXing integrator's parser, and on RESULT_OK
            // its contents string is loaded the same way.
            default: //ZXing
                scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (resultCode == RESULT_OK) {
                    loadProduct(scanResult.getContents());
                    if (!etEAN.getText().toString().equals("")) {
                        etCantidad.requestFocus();
                        etCantidad.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imgr.showSoftInput(etCantidad, 0);
                            }
                        }, 200);
                    }

                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorLeerCodigoBarras), Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // From favorites OK is returned, set before super finishes the screen. Otherwise, when
        // back was not enabled, MainActivity is opened and the activities above it are cleared.
        if (fromFavorites) {
            setResult(MainActivity.RESULT_OK);
        } else if (!enableBack) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        super.onBackPressed();
        finish();
    }


    /**
     * Fills the form for one EAN. Null is ignored and the form is left as it is. An empty code
     * clears quantity, notes, description and box labels, then returns without touching the photo.
     * Any exception during the lookup clears the EAN field, for example a code longer than 14
     * characters making substring fail. ShowImage then shows the placeholder because the field is
     * empty.
     */
    private void loadProduct(String sEAN) {
        if (sEAN == null) return;
        // Quantity and notes are cleared first so the previous product's values never carry over.
        // Clearing the quantity also fires its watcher.
        etCantidad.setText("");
        etObservaciones.setText("");
        if (sEAN.isEmpty()) {
            etDescLocal.setText("");
            tvUnidadesCaja.setText("");
            tvTipoUnidad.setText("");
            return;
        }

        try {
            // Left-pads the code with zeros to 14 characters. "12345678" (8 characters) keeps 14 -
            // 8 = 6 zeros and becomes "00000012345678". The padded code is written back to the
            // field and used for every later lookup.
            String eSEAN = "00000000000000";
            eSEAN = eSEAN.substring(sEAN.length()) + sEAN;
            etEAN.setText(eSEAN);


            List<ItemSniper> items = new ArrayList<>();
            Cursor cursor = dba.findEAN(eSEAN, codigoArticulo);

            // From the product row, column 2 fills the description and columns 3 and 4 the
            // units-per-box and type labels. Columns 9 and 10 give the boxes per layer and per
            // pallet. A zero count hides its row and leaves out the matching spinner entry.
            if (cursor.moveToFirst()) {
                etDescLocal.setText(cursor.getString(2));
                tvUnidadesCaja.setText(String.format(" %s ", dba.getStringValue(cursor, 3, "")));
                tvTipoUnidad.setText(String.format(" %s ", dba.getStringValue(cursor, 4, "")));

                int cajasCapa = dba.getIntValue(cursor, 9, 0);
                int cajasPalet = dba.getIntValue(cursor, 10, 0);

                if (cajasCapa > 0) {
                    tvCajasCapa.setText(String.format(" %d ", cajasCapa));
                    linearCajasCapa.setVisibility(View.VISIBLE);
                    // The "L" and "P" entries start labelled for zero; updateSpinnerUnidadTipo
                    // later fills in the amount and the box total.
                    String value = UnidadLiteral.base.toPlural( 0 ) + " (0 " + UnidadLiteral.caja.toPlural( 0 ) + ")";
                    items.add(new ItemSniper("L", value));
                } else {
                    linearCajasCapa.setVisibility(View.GONE);
                }

                if (cajasPalet > 0) {
                    tvCajasPalet.setText(String.format(" %d ", cajasPalet));
                    linearCajasPalet.setVisibility(View.VISIBLE);
                    String value = UnidadLiteral.pale.toPlural( 0 ) + " (0 " + UnidadLiteral.caja.toPlural( 0 ) + ")";
                    items.add(new ItemSniper("P", value));
                } else {
                    linearCajasPalet.setVisibility(View.GONE);
                }

                // Spinner order is L, P, C, then the type-dependent entries. For example, 5 boxes
                // per layer, 0 per pallet and type "K" give L, C, U (pieza wording), K.
                items.add(new ItemSniper("C", UnidadLiteral.caja.toPlural( 0 )));

                final String tipoArticulo = cursor.getString(4);
                // Type "U" allows whole numbers only; every other type allows decimals. "K" also
                // shows the weight label and words its "U" entry with pieza, which
                // updateSpinnerUnidadTipo detects so it can keep that wording.
                if (tipoArticulo.equals("U")) { // UNIDADES SOLO
                    tvTipoUnidadPeso.setVisibility(View.GONE);
                    etCantidad.setInputType(InputType.TYPE_CLASS_NUMBER);
                    items.add(new ItemSniper("U", UnidadLiteral.unidad.toPlural( 0 )));
                } else {
                    if (tipoArticulo.equals("K")) { // PESO
                        tvTipoUnidadPeso.setVisibility(View.VISIBLE);
                        etCantidad.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        items.add(new ItemSniper("U", UnidadLiteral.pieza.toPlural( 0 )));
                        items.add(new ItemSniper("K", UnidadLiteral.kilo.toPlural( 0 )));
                    } else { // UNIDADES Y PESO
                        tvTipoUnidadPeso.setVisibility(View.GONE);
                        etCantidad.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        items.add(new ItemSniper("U", UnidadLiteral.unidad.toPlural( 0 )));
                        items.add(new ItemSniper("K", UnidadLiteral.kilo.toPlural( 0 )));
                    }
                }
            } else {

                // An EAN missing from the database still gets a usable form with C, U and K units
                // and decimal input, so a line can be saved for an unknown code.
                etDescLocal.setText("");
                tvUnidadesCaja.setText("");
                tvTipoUnidad.setText("");

                tvTipoUnidadPeso.setVisibility(View.GONE);
                etCantidad.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                items.add(new ItemSniper("C", UnidadLiteral.caja.toPlural( 0 )));
                items.add(new ItemSniper("U", UnidadLiteral.unidad.toPlural( 0 )));
                items.add(new ItemSniper("K", UnidadLiteral.kilo.toPlural( 0 )));

            }
            cursor.close();
            // The shared list is refilled in place rather than replaced, because
            // updateSpinnerUnidadTipo and clearSpinnerUnidadTipo work on the same object.
            listItemsCantidadTipo.clear();
            listItemsCantidadTipo.addAll(items);

            ArrayAdapter<ItemSniper> sniperAdapter = new ArrayAdapter<>(ActivityProductos.this, android.R.layout.simple_spinner_item, listItemsCantidadTipo);
            sniperAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sCantidadtipo.setAdapter(sniperAdapter);
            // Both branches add "C", so it is always there to select as the default.
            selectedSniperUnidadTipo("C");

            // If the active order already holds this EAN, the stored quantity (column 3), notes
            // (column 5) and unit key (column 4) are restored. Setting the quantity text fires its
            // watcher, which relabels the entries for that amount.
            if (dba.totalProductosPedidoActivo()> 0) {
                String sNumPedido = dba.getParametro("sNumPedido");
                Cursor dataCursor = dba.findProductosPedido(sNumPedido, etEAN.getText().toString());
                if (dataCursor.getCount() > 0) {
                    dataCursor.moveToFirst();

                    // The warning is shown only when the product was reached by search or scan,
                    // not when the screen was opened to edit it.
                    if(sEditEAN.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "El artículo ya existe en el pedido, los cambios reemplazaran el pedido actual", Toast.LENGTH_LONG).show();
                    }

                    etCantidad.setText(dataCursor.getString(3));
                    etObservaciones.setText(dataCursor.getString(5));
                    selectedSniperUnidadTipo(dataCursor.getString(4));
                }
                dataCursor.close();
            }


        } catch (Exception e) {
            System.err.println();
            etEAN.setText("");
        }
        ShowImage();
    }

    /**
     * Relabels every spinner entry for the given amount, keeping keys and order. Box counts come
     * from the current EAN's row. For "P" and "L" the label shows the amount and the box total:
     * amount 3 with 40 boxes per pallet gives pq = 120, so pale.toPlural(3) is followed by "(120 "
     * and caja.toPlural(120). Entries are replaced in the shared list and a new adapter is set.
     * The earlier position is selected again because a new adapter resets the selection.
     */
    private void updateSpinnerUnidadTipo(int spinnerQty) {
        int position = sCantidadtipo.getSelectedItemPosition();
        Cursor cursor = dba.findEAN(etEAN.getText().toString(), codigoArticulo);
        cursor.moveToFirst();
        int cajasCapa = dba.getIntValue(cursor, 9, 0);
        int cajasPalet = dba.getIntValue(cursor, 10, 0);
        cursor.close();

        for (int i = 0; i < listItemsCantidadTipo.size(); i++) {
            ItemSniper itemSniper = listItemsCantidadTipo.get(i);
            if ("P".equals(itemSniper.getKey())) {
                final int pq = spinnerQty * cajasPalet;
                String value = UnidadLiteral.pale.toPlural( spinnerQty ) + " (" + pq + " " + UnidadLiteral.caja.toPlural( pq ) + ")";
                listItemsCantidadTipo.set(i, new ItemSniper("P", value));
            } else if ("L".equals(itemSniper.getKey())) {
                final int pq = spinnerQty * cajasCapa;
                String value = UnidadLiteral.base.toPlural( spinnerQty ) + " (" + pq + " " + UnidadLiteral.caja.toPlural( pq ) + ")";
                listItemsCantidadTipo.set(i, new ItemSniper("L", value));
            } else if ("C".equals(itemSniper.getKey())) {
                listItemsCantidadTipo.set(i, new ItemSniper("C", UnidadLiteral.caja.toPlural( spinnerQty )));
            } else if ("U".equals(itemSniper.getKey())) {
                // A "U" entry keeps the pieza wording when its current label starts with
                // pieza.toPlural(1); otherwise the unidad wording is used.
                boolean isPieza = itemSniper.getValue().startsWith( UnidadLiteral.pieza.toPlural( 1 ) );
                listItemsCantidadTipo.set(i, new ItemSniper("U", (isPieza ? UnidadLiteral.pieza : UnidadLiteral.unidad).toPlural( spinnerQty )));
            } else if ("K".equals(itemSniper.getKey())) {
                listItemsCantidadTipo.set(i, new ItemSniper("K", UnidadLiteral.kilo.toPlural( spinnerQty )));
            }
        }

        ArrayAdapter<ItemSniper> snipperArray = new ArrayAdapter<>(ActivityProductos.this, android.R.layout.simple_spinner_item, listItemsCantidadTipo);
        snipperArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sCantidadtipo.setAdapter(snipperArray);
        sCantidadtipo.setSelection(position);
    }

    /**
     * With an empty list the spinner has no selected item, so the save buttons see an empty key
     * until a product is loaded again.
     */
    private void clearSpinnerUnidadTipo() {
        listItemsCantidadTipo.clear();
        ArrayAdapter<ItemSniper> sniperAdapter = new ArrayAdapter<>(ActivityProductos.this, android.R.layout.simple_spinner_item, listItemsCantidadTipo);
        sCantidadtipo.setAdapter(sniperAdapter);
    }

    /**
     * Scans the spinner's items and selects the one whose key equals the given key. If several
     * match, the last one wins; with no match the selection stays as it was.
     */
    private void selectedSniperUnidadTipo(String key) {

        for (int i = 0; i < sCantidadtipo.getCount(); i++) {
            ItemSniper itemSpinner = (ItemSniper)sCantidadtipo.getItemAtPosition(i);
            if (itemSpinner.getKey().equals(key)) {
                sCantidadtipo.setSelection(i);
            }

        }

    }

    /**
     * Returns the names of the objects readEanDesc finds for the term, in the order it returns
     * them; no matches give an empty array.
     */
    public String[] getItemsFromDb(String searchTerm){
        // add items on the array dynamically
        List<MyObject> products = dba.readEanDesc(searchTerm);
        int rowCount = products.size();
        String[] item = new String[rowCount];
        int x = 0;
        for (MyObject record : products) {
            item[x] = record.objectName;
            x++;
        }
        return item;
    }

    /**
     * Opens a GET connection that follows redirects and returns the body stream only for HTTP 200;
     * any other status returns null. A non-HTTP URL, and any failure while connecting, surface as
     * an IOException.
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException
    {
        InputStream in = null;
        int response;
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection)){
            throw new IOException("Not an HTTP connection");
        }
        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK){
                in = httpConn.getInputStream();
            }
        } catch (Exception ex) {
            throw new IOException("Error connecting");
        }
        return in;
    }

    /**
     * Asks the image service for the product's image URL. The request is the stored base URL plus
     * "/?id=7", then the client code times 23, then the padded EAN; client code 15 gives
     * "id=7345". The first reply line, read as ISO-8859-1, is returned, and an IOException leaves
     * it empty. A null stream from a non-200 reply makes the reader constructor throw. That
     * exception, like a non-numeric client code, goes up to ShowImage's catch.
     */
    private String getURLimage() {
        String sURL_WebService = "";
        int iCodCliente =  Integer.parseInt(sCodigoCliente);
        String urlWS = dba.getParametro("sGetImgURL") + "/?id=7" + (iCodCliente * 23);
        urlWS += "&img=" + etEAN.getText().toString();
        InputStream in = null;
        try {
            in = OpenHttpConnection(urlWS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), 8);
            sURL_WebService = reader.readLine();
            in.close();
        }
        catch ( IOException e) { e.printStackTrace(); }

        return sURL_WebService;
    }


    /**
     * Several cases all end as a null bitmap: the literal text "null" from the service, an empty
     * URL (which URL rejects with an IOException) and data that cannot be decoded. ShowImage turns
     * a null bitmap into the not-available picture.
     */
    private Bitmap DownloadImage(String URL) {
        Bitmap bitmap = null;
        InputStream in = null;
        if(URL.equals("null")) return bitmap;
        try {
            in = OpenHttpConnection(URL);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Picks the photo state. Images turned off give the no-image picture, an empty EAN gives the
     * placeholder, and no connection gives the network-error picture. Otherwise the loading
     * picture stays until the worker thread finishes both requests and posts back the bitmap or
     * the not-available picture.
     */
    private void ShowImage(){
        if(bMostrarImagenes) {
            btnSiguiente.setEnabled(false);
            btnFinalizar.setEnabled(false);
            toggleSizeImageProduct(false);
            ivFotoProducto.setImageResource(R.drawable.product_cargando);
            ivFotoProducto.invalidate();

            if(!etEAN.getText().toString().isEmpty()) {
                if (NetworkManager.getInstance().hasInternetConnection()) {
                    // Both requests run off the UI thread, because Android does not allow network
                    // access on the main thread. Results are applied through runOnUiThread,
                    // because views may only change there.
                    Thread thread = new Thread(new Runnable(){
                        public void run() {
                            try {
                                final String WebServiceURL = getURLimage();
                                final Bitmap bitmap = DownloadImage(WebServiceURL);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(bitmap != null){
                                            toggleSizeImageProduct(true);
                                            ivFotoProducto.setImageBitmap(bitmap);
                                            ivFotoProducto.invalidate();
                                        } else {
                                            toggleSizeImageProduct(false);
                                            ivFotoProducto.setImageResource(R.drawable.product_imagennodisponible);
                                            ivFotoProducto.invalidate();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        toggleSizeImageProduct(false);
                                        ivFotoProducto.setImageResource(R.drawable.product_imagennodisponible);
                                        ivFotoProducto.invalidate();
                                    }
                                });
                            }
                        }
                    });
                    thread.start();
                } else {
                    toggleSizeImageProduct(false);
                    ivFotoProducto.setImageResource(R.drawable.internet_error);
                    ivFotoProducto.invalidate();
                }
            }else {
                toggleSizeImageProduct(false);
                ivFotoProducto.setImageResource(R.drawable.product_placeholder);
                ivFotoProducto.invalidate();
            }
            // The buttons are enabled again as soon as the thread has been started, while the
            // download may still be running.
            btnSiguiente.setEnabled(true);
            btnFinalizar.setEnabled(true);
        } else {
            toggleSizeImageProduct(false);
            ivFotoProducto.setImageResource(R.drawable.product_noimage);
            ivFotoProducto.invalidate();
        }
    }

    private void toggleSizeImageProduct(boolean bigger) {
    }

}
