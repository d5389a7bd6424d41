/*
 * Wraps one SQLite database for a product-ordering app: a product catalogue keyed by EAN barcode,
 * a name/value parameter table, and order headers with their detail lines. open() must run first,
 * because every query goes through the database field it sets. The current order number lives in
 * the sNumPedido parameter. addPedidoProducto files lines against it and creates the header on
 * first use. sendPedido marks the header as sent and, on a first send, advances sNumPedido and the
 * order_counter parameter. Search methods turn catalogue rows into Product lists, merging rows
 * that share an article code, and a background HTTP request can fetch an image URL for an EAN.
 */
package com.android.codibarres_ddbb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.codibarres.MyObject;
import com.android.utils.SharedPreferenceUtils;
import com.android.utils.StringUtils;
import com.ralvolin.gestionproductos.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stateless apart from the context and the database handle; each method runs its SQL directly on
 * that handle.
 */
@SuppressWarnings("ALL")
public class DBAdapter {

	private static final String TAG = "DBAdapter";

	//Constantes de campo de tabla Ean (referencias de productos)
	private static final String T_EANS = "ean";
	/**
	 * Shared id column of every table. In pedidos_cab it holds the order number itself, the same
	 * value the detail rows carry in pedido_id.
	 */
	private static final String KEY_ID = "id";
	/**
	 * Same column name as the detail table's ean column, so both tables join naturally on the
	 * barcode.
	 */
	private static final String KEY_EAN = "ean";
	private static final String KEY_EANS_DESCRIPCION = "descripcion";
	private static final String KEY_EANS_unidadescaja = "unidades_caja";
	private static final String KEY_EANS_unidadtipo = "unidad_tipo";
	private static final String KEY_EANS_familia = "familia";
	private static final String KEY_EANS_subfamilia = "subfamilia";
	/**
	 * Several EAN rows may share one article code; the search methods merge them into one Product
	 * per code.
	 */
	private static final String KEY_EANS_codarticulo = "cod_articulo";
	private static final String KEY_EANS_multiplicador = "multiplicador";
	private static final String KEY_EANS_cajasxcapa = "cajasxcapa";
	private static final String KEY_EANS_cajasxpalet = "cajasxpalet";

	//Constantes de campo de tabla Parametros
	private static final String T_PARAMETROS = "parametros";
	private static final String T_PARAMETROS_parametro = "parametro";
	private static final String T_PARAMETROS_contenido = "contenido";

	//Constantes de campo de tabla Pedidos_Cabecera
	private static final String T_PedidosCab = "pedidos_cab";
	/**
	 * Holds the generated order code string from createCodPedidoIfNotExist, not the numeric order
	 * number kept in id.
	 */
	private static final String KEY_PedidosCab_codPedido = "id_pedido";
	private static final String KEY_PedidosCab_codClient = "cod_client";
	private static final String KEY_PedidosCab_nameClient = "name_client";
	private static final String KEY_PedidosCab_emailClient = "email_client";
	private static final String KEY_PedidosCab_observaciones = "observaciones";
	/**
	 * sendPedido always writes an empty string here.
	 */
	private static final String KEY_PedidosCab_counterPedido = "counter_pedido";
	/**
	 * 0 when the header is created by addPedidoProducto, 1 after sendPedido updates it.
	 */
	private static final String KEY_PedidosCab_enviado = "enviado";
	/**
	 * Written by sendPedido as "yyyy-MM-dd HH:mm:ss" on the first send and kept unchanged on
	 * resends.
	 */
	private static final String KEY_PedidosCab_fechahora = "fechahora";

	//Constantes de campo de tabla Pedidos_Detalle
	private static final String T_PedidosDet = "pedidos_det";
	/**
	 * Matches the header's id column; deletePedido and the order lookups filter on it.
	 */
	private static final String KEY_PedidosDet_pedido_id = "pedido_id";
	private static final String KEY_PedidosDet_ean = "ean";
	/**
	 * Stored from a double; findProductoPedido reads it back as a string and parses it.
	 */
	private static final String KEY_PedidosDet_cantidad = "cantidadpedido";
	/**
	 * One of U, C, K, L or P; addPedidoProducto derives the totals from it.
	 */
	private static final String KEY_PedidosDet_cantidadtipo = "cantidad_tipo";
	private static final String KEY_PedidosDet_obsproducto = "observaciones";
	private static final String KEY_PedidosDet_total_cajas = "total_cajas";
	private static final String KEY_PedidosDet_total_unidades = "total_uds";

	//Otros
	private static final String FAVORITOS = "favoritos";


	/**
	 * Used to reach the database helper, string resources and shared preferences.
	 */
	private final Context context; 

	/**
	 * Null until open() runs; any other method called before that fails on this field.
	 */
	private SQLiteDatabase database;

	public DBAdapter(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Takes the writable database from DataBaseHelper.getInstance and returns this so the call can
	 * be chained after the constructor.
	 */
	public DBAdapter open() throws SQLException {
		DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public Cursor fetchAllParametros() {
		return database.query(T_PARAMETROS, new String[] {
				KEY_ID,
				T_PARAMETROS_parametro,
				T_PARAMETROS_contenido
		}, null, null, null, null, null);
	}


	/**
	 * Packs one catalogue row; column names come from the KEY_EANS constants above.
	 */
	private ContentValues createContentValuesEAN(String ean, String descripcion, int unidades_caja, String unidad_tipo, String familia, String subfamilia, String cod_articulo, int multiplicador, int cajasxcapa, int cajasxpalet) {
		ContentValues values = new ContentValues();
		values.put(KEY_EAN, ean);
		values.put(KEY_EANS_DESCRIPCION, descripcion);
		values.put(KEY_EANS_unidadescaja, unidades_caja);
		values.put(KEY_EANS_unidadtipo, unidad_tipo);
		values.put(KEY_EANS_familia, familia);
		values.put(KEY_EANS_subfamilia, subfamilia);
		values.put(KEY_EANS_codarticulo, cod_articulo);
		values.put(KEY_EANS_multiplicador, multiplicador);
		values.put(KEY_EANS_cajasxcapa, cajasxcapa);
		values.put(KEY_EANS_cajasxpalet, cajasxpalet);
		return values;
	}

	//Control de transaccion
	public void beginTransaction() {
		// Must be paired with commitTransaction; no method here ends a transaction without marking
		// it successful.
		database.beginTransaction();
	}
	public void commitTransaction() {
		// Marking success before endTransaction makes the work done since beginTransaction
		// persist.
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Deletes every row with this EAN, whatever its article code, before inserting, so the
	 * catalogue keeps one row per EAN when loaded through here.
	 */
	public void createEAN(String ean, String descripcion, int unidades_caja, String unidad_tipo, String familia, String subfamilia, String cod_articulo, int multiplicador, int cajasxcapa, int cajasxpalet) {
		//Borramos previa (sustituida)
		database.execSQL("DELETE FROM " +T_EANS+ " WHERE "+KEY_EAN+" = ?", new Object[] { ean });
		//Grabamos el registro
		ContentValues initialValues = createContentValuesEAN(ean, descripcion, unidades_caja, unidad_tipo, familia, subfamilia, cod_articulo, multiplicador, cajasxcapa, cajasxpalet);
		// The insert result is ignored, so a failed insert (returning -1) leaves the EAN deleted
		// without notice.
		database.insert(T_EANS, null, initialValues);
	}

	/**
	 * Returns an open cursor positioned before the first row; the caller must close it.
	 * addPedidoProducto reads it by position, so the column order here matters.
	 */
	public Cursor findEAN(String ean) {
		Cursor mCursor =
				database.query(T_EANS, new String[] {
						KEY_ID,
						KEY_EAN,
						KEY_EANS_DESCRIPCION,
						KEY_EANS_unidadescaja,
						KEY_EANS_unidadtipo,
						KEY_EANS_familia,
						KEY_EANS_subfamilia,
						KEY_EANS_codarticulo,
						KEY_EANS_multiplicador,
						KEY_EANS_cajasxcapa,
						KEY_EANS_cajasxpalet}, 
						KEY_EAN + "= ?", new String[] { ean },
						null, null, null);
		return mCursor;
	}

	/**
	 * A null article code falls back to the EAN-only search instead of matching SQL NULL.
	 */
	public Cursor findEAN(String ean, String cod_articulo) {
		if (cod_articulo==null)
			return findEAN(ean);
		Cursor mCursor =
				database.query(T_EANS, new String[] {
						KEY_ID,
						KEY_EAN,
						KEY_EANS_DESCRIPCION,
						KEY_EANS_unidadescaja,
						KEY_EANS_unidadtipo,
						KEY_EANS_familia,
						KEY_EANS_subfamilia,
						KEY_EANS_codarticulo,
						KEY_EANS_multiplicador,
						KEY_EANS_cajasxcapa,
						KEY_EANS_cajasxpalet},
						KEY_EAN + "= ? AND " + KEY_EANS_codarticulo + " = ?", new String[] { ean, cod_articulo },
						null, null, null);
		return mCursor;
	}

	public void deleteEANs() {
		// Empties the catalogue only; order lines keep their EANs, and findPedidoProductos then
		// reports them with empty description and code.
		database.execSQL("DELETE FROM "+T_EANS);
	}


	private ContentValues createContentValuesParametros(String parametro, String contenido) {
		ContentValues values = new ContentValues();
		values.put(T_PARAMETROS_parametro, parametro);
		values.put(T_PARAMETROS_contenido, contenido);
		return values;
	}

	/**
	 * Delete-then-insert keeps at most one row per parameter name. Returns the new row id, or -1
	 * if the insert fails.
	 */
	public long createParametro(String parametro, String contenido) {
		database.execSQL("DELETE FROM "+T_PARAMETROS+" WHERE "+T_PARAMETROS_parametro+" = ?", new Object[] { parametro });
		ContentValues initialValues = createContentValuesParametros(parametro, contenido);
		long result = database.insert(T_PARAMETROS, null, initialValues);
		return result;
	}

	public String getParametro(String parametro) {
		// Unknown parameters with no stored row come back as this empty string.
		String contenido = "";

		String[] selectionArgs = new String[] { parametro};
		Cursor cursor = database.rawQuery(" SELECT contenido FROM "+T_PARAMETROS +" WHERE parametro=? ", selectionArgs);
		if (cursor.moveToFirst()) {
			contenido = cursor.getString(0);
		} else {
			// Three parameters get a default on first read, which is also stored, so later reads
			// find the row. For example, the first read of sNumPedido stores and returns "1".
			if (parametro.equals("sNumPedido")) {
				contenido = "1";
				createParametro(parametro, contenido);
			} else if (parametro.equals("bMostrarImagenes")) {
					contenido = "true";
					createParametro(parametro, contenido);
			} else if (parametro.equals("sFtpPort")) {
				contenido = "21";
				createParametro(parametro, contenido);
			}
		}
		// Closed after createParametro so the default is written while the lookup cursor is still
		// open.
		cursor.close();
		return contenido;
	}

	/**
	 * Returns false when no header row exists for the order.
	 */
	public Boolean bPedidoEnviado(String cod_pedido) {
		Boolean result=false;
		Cursor cursor = findPedido(cod_pedido);
		if (cursor.moveToFirst()) {
			// Index 2 of findPedido's all-column cursor is read as the sent flag, so this depends
			// on the table's column order.
			int enviado = cursor.getInt(2);
			result = (enviado==1);
		}
		cursor.close();
		return result;
	}

	/**
	 * Newest orders first, ordered by id descending.
	 */
	public Cursor getListadoPedidos() {
		Cursor mCursor = database.query(T_PedidosCab,
				new String[]{KEY_ID,
						KEY_PedidosCab_fechahora,
						KEY_PedidosCab_enviado,
						KEY_PedidosCab_codClient,
						KEY_PedidosCab_nameClient,
						KEY_PedidosCab_codPedido},
				null,
				null,
				null,
				null, KEY_ID + " DESC");
		return mCursor;
	}

	/**
	 * This overload includes total_cajas; the (id, ean) overload below leaves it out.
	 */
	public Cursor findProductosPedido(String id) {
		Cursor mCursor =
				database.query(T_PedidosDet, new String[] {
						KEY_ID,
						KEY_PedidosDet_pedido_id,
						KEY_PedidosDet_ean,
						KEY_PedidosDet_cantidad,
						KEY_PedidosDet_cantidadtipo,
						KEY_PedidosDet_obsproducto,
						KEY_PedidosDet_total_cajas},
						KEY_PedidosDet_pedido_id + " = ?", new String[] { id },
                        null, null, null);
		return mCursor;
	}

	public Cursor findProductosPedido(String id, String ean) {
		Cursor mCursor =
				database.query(T_PedidosDet, new String[] {
						KEY_ID,
						KEY_PedidosDet_pedido_id,
						KEY_PedidosDet_ean,
						KEY_PedidosDet_cantidad,
						KEY_PedidosDet_cantidadtipo,
						KEY_PedidosDet_obsproducto},
						KEY_PedidosDet_pedido_id + " = ?"
								+" AND "+KEY_PedidosDet_ean + " = ?", new String[] { id, ean },
						null, null, null);
		return mCursor;
	}

	/**
	 * Builds a ProductOrder from the first matching line, or returns null when the order has no
	 * line for this EAN.
	 */
	public ProductOrder findProductoPedido(String id, String ean) {
		ProductOrder product;
			Cursor cursor =
				database.query(T_PedidosDet, new String[] {
						KEY_ID,
						KEY_PedidosDet_pedido_id,
						KEY_PedidosDet_ean,
						KEY_PedidosDet_cantidad,
						KEY_PedidosDet_cantidadtipo,
						KEY_PedidosDet_obsproducto,
						KEY_PedidosDet_total_unidades,
						KEY_PedidosDet_total_cajas},
						KEY_PedidosDet_pedido_id + " = ?"
								+" AND "+KEY_PedidosDet_ean + " = ?", new String[] { id, ean },
						null, null, null);
			if (cursor.getCount()==0) {
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			// Missing or null columns fall back to the defaults passed here instead of throwing.
			int id_order = getIntValue(cursor, KEY_ID, -1);
			int pedido_id = getIntValue(cursor, KEY_PedidosDet_pedido_id, -1);
			String ean_aux = getStringValue(cursor, KEY_PedidosDet_ean,"");
			// A stored 2.5 reads back as "2.5" and parses to 2.5. A missing value uses "0", but
			// non-numeric text would throw here.
			double cantidad = Double.parseDouble(getStringValue(cursor, KEY_PedidosDet_cantidad, "0"));
			String cantidad_tipo = getStringValue(cursor, KEY_PedidosDet_cantidadtipo,"");
			String observaciones = getStringValue(cursor, KEY_PedidosDet_obsproducto,"");
			int total_uds = getIntValue(cursor, KEY_PedidosDet_total_unidades, 0);
			int total_cajas = getIntValue(cursor, KEY_PedidosDet_total_cajas, 0);
			cursor.close();

			product = new ProductOrder(id_order, pedido_id, ean_aux, cantidad, cantidad_tipo,
					observaciones, total_uds, total_cajas);
		return product;
	}

	public void deletePedido(String cod_pedido) {
		// Both deletions use the same value because the detail pedido_id and the header id hold
		// the same order number.
		database.execSQL(" DELETE FROM "+T_PedidosDet+" WHERE "+KEY_PedidosDet_pedido_id+"=?", new Object[] { cod_pedido });
		database.execSQL(" DELETE FROM "+T_PedidosCab+" WHERE "+KEY_ID+"=?", new Object[] { cod_pedido });
	}

	public void deletePedidoEAN(String cod_pedido,String ean) {
		database.execSQL(" DELETE FROM "+T_PedidosDet+" WHERE "+KEY_PedidosDet_pedido_id+"=? AND "+KEY_PedidosDet_ean+"=?", new Object[] { cod_pedido, ean });
	}

	/**
	 * Counts detail rows, not quantities: one line of 10 boxes counts as 1.
	 */
	public int totalProductosPedido(String cod_pedido) {
		String[] selectionArgs = new String[] { cod_pedido};
		Cursor cursor = database.rawQuery(" SELECT "+KEY_ID +" FROM "+T_PedidosDet+" WHERE "+KEY_PedidosDet_pedido_id+"=? ", selectionArgs);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public int totalProductosPedidoActivo() {
		// Reading sNumPedido may itself insert its default "1" if no row exists yet.
		String cod_pedido = getParametro("sNumPedido");
		String[] selectionArgs = new String[] { cod_pedido};
		Cursor cursor = database.rawQuery(" SELECT "+KEY_ID +" FROM "+T_PedidosDet+" WHERE "+KEY_PedidosDet_pedido_id+"=? ", selectionArgs);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Adds or replaces the line for this EAN in the active order (sNumPedido), converting the
	 * quantity into total boxes and units from the catalogue's packaging data.
	 */
	public void addPedidoProducto(String ean, double cantidad, String cantidad_tipo, String observaciones) {
		String cod_pedido = getParametro("sNumPedido");
		double total_cajas=0;
		double total_uds=0;

		// If the EAN is not in the catalogue, the cursor stays before the first row. The index
		// reads below then throw inside getIntValue and yield 0, so the totals become 0.
		Cursor findCursor = findEAN(ean);
		if (findCursor.getCount() > 0)
			findCursor.moveToFirst();
		// Indexes 3, 9 and 10 are unidades_caja, cajasxcapa and cajasxpalet in findEAN's
		// projection; reordering that projection breaks these reads.
		int unidades_caja = getIntValue(findCursor, 3, 0);
		int cajasxcapa = getIntValue(findCursor, 9, 0);
		int cajasxpalet = getIntValue(findCursor, 10, 0);
		findCursor.close();
		// Example with 12 units per box and 5 boxes per layer: C with 3 gives 3 boxes and 36
		// units, and L with 2 gives 10 boxes and 120 units. K and unknown types leave both totals
		// at 0.
		if ("U".equals(cantidad_tipo)) {
			//Viene en unidades
			total_uds = cantidad;
		} else if ("C".equals(cantidad_tipo)) {
			//Viene en cajas
			total_cajas = cantidad;
			// For C, total_cajas is the quantity itself, so only the units need the per-box
			// factor.
			total_uds = unidades_caja * cantidad;
		} else if ("K".equals(cantidad_tipo)) {
			//Viene en kilos
		} else if ("L".equals(cantidad_tipo)) {
			//Viene en capas
			total_cajas = cajasxcapa * cantidad;
			total_uds = unidades_caja * total_cajas;
		} else if ("P".equals(cantidad_tipo)) {
			//Viene en paletas
			total_cajas = cajasxpalet * cantidad;
			total_uds = unidades_caja * total_cajas;
		}

		//Creamos la cabecera del pedido si no existe; si ya existe, borramos el producto previo
		String[] selectionArgs = new String[] { cod_pedido};
		// Checks whether the header for the active order already exists.
		Cursor cursor = database.rawQuery(" SELECT "+KEY_ID +" FROM "+T_PedidosCab+" WHERE "+KEY_ID+"=? ", selectionArgs);
		if (cursor.getCount()==0) {
			ContentValues initialValues = createContentValuesPedidosCab(cod_pedido);
			// First line of a new order creates its header with enviado 0.
			database.insert(T_PedidosCab, null, initialValues);
		} else {
			// Existing header: the previous line for this EAN is removed so the insert below
			// replaces it instead of duplicating it.
			database.execSQL("DELETE FROM " + T_PedidosDet + " WHERE " + KEY_PedidosDet_ean + " = ?" + " AND " + KEY_PedidosDet_pedido_id + " = ?", new Object[] { ean, cod_pedido });
		}
		cursor.close();

		// Totals are stored as doubles even though the packaging factors are ints.
		ContentValues initialValues = createContentValuesPedidosDet(cod_pedido, ean, cantidad, cantidad_tipo, total_uds, total_cajas, observaciones);
		database.insert(T_PedidosDet, null, initialValues);
	}

	//Creación inicial del pedido (aún no enviado)
	private ContentValues createContentValuesPedidosCab(String cod_pedido) {
		// The header id is set to the order number, which is how detail lines and findPedido
		// locate it.
		ContentValues values = new ContentValues();
		values.put(KEY_ID, cod_pedido);
		values.put(KEY_PedidosCab_enviado, 0);
		return values;
	}

	//Actualización una vez se haya enviado el pedido
	private ContentValues createContentValuesPedidosCab(String observaciones, String codpedido, String codcliente, String namecliente, String emailcliente, int enviado, String fechahora, String counter_pedido) {
		// KEY_ID is not set here, so an update with these values leaves the header's id unchanged.
		ContentValues values = new ContentValues();
		values.put(KEY_PedidosCab_enviado, enviado);
		values.put(KEY_PedidosCab_observaciones, observaciones);
		values.put(KEY_PedidosCab_codPedido, codpedido);
		values.put(KEY_PedidosCab_codClient, codcliente);
		values.put(KEY_PedidosCab_emailClient, emailcliente);
		values.put(KEY_PedidosCab_nameClient, namecliente);
		values.put(KEY_PedidosCab_fechahora, fechahora);
		values.put(KEY_PedidosCab_counterPedido, counter_pedido);
		return values;
	}

	private ContentValues createContentValuesPedidosDet(String cod_pedido, String ean, double cantidad, String cantidad_tipo, double total_uds, double total_cajas, String observaciones) {
		ContentValues values = new ContentValues();
		values.put(KEY_PedidosDet_pedido_id, cod_pedido);
		values.put(KEY_PedidosDet_ean, ean);
		values.put(KEY_PedidosDet_cantidad, cantidad);
		values.put(KEY_PedidosDet_cantidadtipo, cantidad_tipo);
		values.put(KEY_PedidosDet_total_unidades, total_uds);
		values.put(KEY_PedidosDet_total_cajas, total_cajas);
		values.put(KEY_PedidosDet_obsproducto, observaciones);
		return values;
	}

	/**
	 * Marks an order header as sent and stores the customer data. Only the first successful send
	 * moves on to the next order number.
	 */
	public void sendPedido(String cod_pedido, Date datetime, String observaciones, String codpedido, String codcliente, String namecliente, String emailcliente) {
		// cod_pedido is the header id; codpedido is the generated code stored in the id_pedido
		// column.
		Cursor cursor = findPedido(cod_pedido);
		String fecha_envio = "";
		if (cursor.moveToFirst()) {
			int enviado = cursor.getInt(2);
			// Index 2 is read as the sent flag and index 3 as the stored date, both from the
			// all-column cursor, so they depend on table column order.
			if (enviado == 0) {
				Log.d("DEB", "primer envio pedido " + cod_pedido);
				String pattern = "yyyy-MM-dd HH:mm:ss";
				SimpleDateFormat formateador = new SimpleDateFormat(pattern, new Locale("ES"));
				// First send: the date comes from the caller's datetime with the fixed pattern
				// above.
				fecha_envio = formateador.format(datetime);
			}
			else {
				// Resend: the original send date is kept.
				fecha_envio = cursor.getString(3);
				Log.d("DEB", "reenvio de pedido " + cod_pedido);
			}
			Log.d("DEB", "actualizando pedido: "+cod_pedido+" fecha: "+fecha_envio+" obs: "+observaciones);
			String[] selectionArgs = new String[] { cod_pedido};
			ContentValues cvUpdate = createContentValuesPedidosCab(observaciones,
					codpedido, codcliente, namecliente, emailcliente, 1, fecha_envio, "");
			// Zero rows updated means the header vanished between the lookup and the update;
			// nothing else changes then.
			int ret = database.update(T_PedidosCab, cvUpdate, KEY_ID+"=?", selectionArgs);
			if (ret!=0) {
				if (enviado == 0) {
					// Example: first sending order "5" sets sNumPedido to "6" and bumps
					// order_counter. cod_pedido must be numeric or parseInt throws.
					createParametro("sNumPedido", String.valueOf(Integer.parseInt(cod_pedido) + 1));
					incrementCounterPedido();
				}
			} else
				Log.d("DEB", "ERROR update fallido "+cod_pedido);
		} else
			Log.d("DEB", "ERROR no se encuentra pedido "+cod_pedido);
		cursor.close();
	}

	/**
	 * A null projection returns every column, which is why callers read it by position.
	 */
	public Cursor findPedido(String id) {
		Cursor mCursor =
				database.query(T_PedidosCab, null, KEY_ID + " = ?", new String[] { id },
						null, null, null);
		return mCursor;
	}

	/**
	 * Returns order_counter zero-padded to five digits: a stored "7" gives "00007". If the
	 * parameter is empty or missing, it returns "00001" without storing it.
	 */
	public String getCounterPedido() {
		String COUNTERcodpedido = "order_counter";
		String counter = getParametro(COUNTERcodpedido);
		if (!counter.isEmpty()) {
			int ncounter = Integer.parseInt(counter);
			String nextCode = String.format("%05d", ncounter);
			return nextCode;
		}
		int ncounter = 1;
		String nextcode = String.format("%05d", ncounter);
		return nextcode;
	}

	/**
	 * Parses the padded string back: "00007" becomes 7, and "8" is stored.
	 */
	public void incrementCounterPedido() {
		String counter = getCounterPedido();
		int ncounter = Integer.parseInt(counter) +1;
		createParametro("order_counter", String.valueOf(ncounter));
	}

	/**
	 * Stored unpadded; getCounterPedido adds the padding on read.
	 */
	public void resetCounterPedido() {
		createParametro("order_counter", String.valueOf(1));
	}

	/**
	 * Returns the code already stored on the header, or builds a new one without saving it.
	 */
	public String createCodPedidoIfNotExist(String cod_pedido, String codcliente, Date datetime, String counter_pedido) {
		Cursor cursor = findPedido(cod_pedido);
		String nextcode;
		if (cursor.moveToFirst()) {
			// Index 7 of the all-column cursor is taken as the stored order code; empty or null
			// means none yet.
			nextcode = cursor.getString(7);
			if (nextcode!=null && !nextcode.isEmpty()) {
				cursor.close();
				return nextcode;
			}
		}
		cursor.close();
		String pattern = "yyyyMMdd";
		SimpleDateFormat formateador = new SimpleDateFormat(pattern, new Locale("ES"));
		String stringdate = formateador.format(datetime);
		int ncounter = Integer.parseInt(counter_pedido);
		// Builds date-customer-counter, for example customer 42 with counter "7" gives the date,
		// then "-42-00007". counter_pedido must parse as an int.
		nextcode = String.format("%s-%s-%05d", stringdate, codcliente, ncounter);
		return nextcode;
	}

	/**
	 * Returns the distinct catalogue descriptions containing the key, sorted ascending, each
	 * wrapped in MyObject.
	 */
	public List<MyObject> readEanDesc(String searchKey) {

		List<MyObject> list = new ArrayList<MyObject>();

		//escapar comillas simples para sql
		searchKey = searchKey.replace("'","''");

		// The key is embedded as a literal; single quotes were doubled above so it stays inside
		// the quoted pattern.
		String query = "SELECT DISTINCT "+ KEY_EANS_DESCRIPCION +" FROM "+ T_EANS +" WHERE "+ KEY_EANS_DESCRIPCION +" LIKE '%"+ searchKey +"%'";
		query += " ORDER BY " +KEY_EANS_DESCRIPCION+ " ASC";

		Cursor c = database.rawQuery(query, null);

		if(c.moveToFirst()) {
			// Descriptions are only read if the column is found in the result.
			int idx = c.getColumnIndex(KEY_EANS_DESCRIPCION);

			if(idx != -1) {
				do{
					String desc = c.getString(idx);
					list.add(new MyObject(desc));
				}while(c.moveToNext());
			}
		}
		c.close();
		return list;
	}

	/**
	 * Returns the EAN of the first row whose description contains the key, or "" when nothing
	 * matches.
	 */
	public String getEANbyDesc(String searchKey){

		String ean = "";

		searchKey = searchKey.replace("'","''");

		String query = "SELECT * FROM "+ T_EANS +" WHERE "+ KEY_EANS_DESCRIPCION +" LIKE '%"+ searchKey +"%'";
		// LIMIT 0,1 returns at most one row with no offset; which row comes first is not fixed
		// without an ORDER BY.
		query += " LIMIT 0,1";

		Cursor c = database.rawQuery(query, null);
		if(c.moveToFirst()){
			int idx = c.getColumnIndex(KEY_EAN);

			if(idx >= 0)
				ean = c.getString(idx);
		}
		c.close();
		return  ean;
	}

	public ArrayList<String> getFamilias() {
		ArrayList<String> familias_list = new ArrayList<String>();

		// The first entry is a localized placeholder, so real families start at index 1.
		familias_list.add(context.getString(R.string.selectValue));
		// Empty and null families are excluded so the list holds only selectable values.
		String query = "SELECT DISTINCT("+KEY_EANS_familia+") FROM "+T_EANS +" WHERE " + KEY_EANS_familia +" != '' AND " + KEY_EANS_familia + " IS NOT NULL";
		query += " ORDER BY " +KEY_EANS_familia;

		Cursor cursor = database.rawQuery(query, null);
		try {
			int idx = cursor.getColumnIndex(KEY_EANS_familia);
			if (idx>=0) {
				// moveToNext from the initial position reads every row, including the first.
				while (cursor.moveToNext()) {
					String familia = cursor.getString(idx);
					familias_list.add(familia );
				}
			}
		} finally {
			cursor.close();
		}

		return familias_list;
	}

	public ArrayList<String> getSubFamilias(String familia) {
		ArrayList<String> subfamilias_list = new ArrayList<String>();
		subfamilias_list.add(context.getString(R.string.selectValue));

		// == is SQLite equality; the family is passed as a bound argument.
		String query= "SELECT DISTINCT("+KEY_EANS_subfamilia+") FROM "+T_EANS +" WHERE " + KEY_EANS_familia + " == ?";
		query += " AND " + KEY_EANS_subfamilia +" != ''";
		query += " AND " + KEY_EANS_subfamilia + " IS NOT NULL";
		query += " ORDER BY " + KEY_EANS_subfamilia;

		Cursor cursor = database.rawQuery(query, new String[] { familia });

		try {
			int idx = cursor.getColumnIndex(KEY_EANS_subfamilia);
			if (idx>=0) {
				while (cursor.moveToNext()) {
					String subfamilia = cursor.getString(idx);
					subfamilias_list.add(subfamilia);
				}
			}
		} finally {
			cursor.close();
		}

		return subfamilias_list;
	}

	/**
	 * Filters the catalogue by any non-empty combination of family, subfamily, description
	 * substring and article code, then collapses rows into Products.
	 */
	public List<Product> findProducts(String familia, String subfamilia, String descripcion, String cod_articulo) {
		List<Product> productos_list = new ArrayList<Product>();
		List<String> args = new ArrayList<String>();
		String nexo = " AND ";

		String query;
		// nexo tracks whether a WHERE has been written yet. With an empty family and description
		// "leche", the query becomes "SELECT * FROM ean WHERE descripcion LIKE ?" with the
		// argument "%leche%".
		if (familia == null || "".equals(familia)) {
			query = "SELECT * FROM " + T_EANS;
			nexo = " WHERE ";
		} else {
			query= "SELECT * FROM "+T_EANS +" WHERE " + KEY_EANS_familia + " == ?";
			args.add(familia);
		}
		// Each later filter adds its clause and its bound argument in the same order, keeping
		// placeholders and args aligned.
		if (subfamilia!=null && !"".equals(subfamilia)) {
			query += nexo + KEY_EANS_subfamilia + " == ?";
			args.add(subfamilia);
			nexo = " AND ";
		}
		if (descripcion!=null && !"".equals(descripcion)) {
			query += nexo + KEY_EANS_DESCRIPCION + " LIKE ?";
			args.add("%" + descripcion + "%");
			nexo = " AND ";
		}
		if (cod_articulo!=null && !"".equals(cod_articulo)) {
			query += nexo + KEY_EANS_codarticulo + " == ?";
			args.add(cod_articulo);
		}
		// Sorting by code then multiplicador makes the first EAN kept for each code the one with
		// the lowest multiplicador.
		query += " ORDER BY " + KEY_EANS_codarticulo + ", " +  KEY_EANS_multiplicador + " ASC ";

		Cursor cursor = database.rawQuery(query, args.toArray(new String[0]));
		ArrayList<String> lista_codigosarticulo=new ArrayList<String>();
		try {
			String descripcionproducto="", ean_aux, cod_articulo_aux;
			while (cursor.moveToNext()) {
				descripcionproducto = getColumnValue(cursor, KEY_EANS_DESCRIPCION);
				cod_articulo_aux = getColumnValue(cursor, KEY_EANS_codarticulo);
				ean_aux = getColumnValue(cursor, KEY_EAN);
				// Rows are merged only when cod_articulo is null. An empty string adds no filter
				// but also turns merging off, so each row becomes its own Product.
				if (lista_codigosarticulo.contains(cod_articulo_aux) && cod_articulo==null) {
					//Buscamos el producto ya añadido y le agregamos este EAN
					for (Product aux : productos_list) {
						if (aux.codigo.equals(cod_articulo_aux)) {
							aux.multiple = true;
							aux.otherEans.add(ean_aux);
						}
					}
				} else {
					productos_list.add(new Product(ean_aux,descripcionproducto, cod_articulo_aux));
					lista_codigosarticulo.add(cod_articulo_aux);
				}
			}
		} finally {
			cursor.close();
		}

		return productos_list;
	}

	/**
	 * Returns null when the column is absent from the cursor or its value is SQL NULL.
	 */
	private String getColumnValue(Cursor cursor, String column) {
		String res = null;
		int idx = cursor.getColumnIndex(column);
		if (idx!=-1) {
			res = cursor.getString(idx);
		}
		return res;
	}

	/**
	 * Falls back to the default for a missing column, a null value, or any exception, such as a
	 * cursor not positioned on a row.
	 */
	public String getStringValue(Cursor cursor, String column, String default_val) {
		String res;
		try {
			int idx = cursor.getColumnIndex(column);
			if (idx==-1 || cursor.isNull(idx)) {
				res = default_val;
			} else {
				res = cursor.getString(idx);
			}
		} catch (Exception ex) {
			res=default_val;
		}
		return res;
	}

	/**
	 * Same fallback rules, but the column is given by position.
	 */
	public String getStringValue(Cursor cursor, int column, String default_val) {
		String res;
		try {
			if (cursor.isNull(column)) {
				res = default_val;
			} else {
				res = cursor.getString(column);
			}
		} catch (Exception ex) {
			res=default_val;
		}
		return res;
	}

	/**
	 * Same fallback rules as getStringValue, reading an int.
	 */
	public int getIntValue(Cursor cursor, String column, int default_val) {
		int res;
		try {
			int idx = cursor.getColumnIndex(column);
			if (idx==-1 || cursor.isNull(idx)) {
				res = default_val;
			} else {
				res = cursor.getInt(idx);
			}
		} catch (Exception ex) {
			res=default_val;
		}
		return res;
	}

	/**
	 * The by-position form addPedidoProducto relies on; an unpositioned cursor throws and the
	 * default is returned.
	 */
	public int getIntValue(Cursor cursor, int column, int default_val) {
		int res;
		try {
			if (cursor.isNull(column)) {
				res = default_val;
			} else {
				res = cursor.getInt(column);
			}
		} catch (Exception ex) {
			res=default_val;
		}
		return res;
	}

	/**
	 * Lists the products in an order, resolving each line's EAN in the catalogue and merging lines
	 * that share an article code.
	 */
	public List<Product> findPedidoProductos(String id) {
		List<Product> listaProductos = new ArrayList<Product>();
		ArrayList<String> listaCodarticulo= new ArrayList<String>();
		try {
			Cursor findcursor = database.query(T_PedidosDet,
					new String[] {KEY_ID, KEY_PedidosDet_pedido_id, KEY_PedidosDet_ean,
							KEY_PedidosDet_cantidad, KEY_PedidosDet_cantidadtipo,
							KEY_PedidosDet_obsproducto},
					KEY_PedidosDet_pedido_id + " = ?", new String[] { id }, null, null, null);
			while (findcursor.moveToNext()) {
				String ean = getColumnValue(findcursor, KEY_PedidosDet_ean);
				Cursor findProd = findEAN(ean);
				// Unknown EANs are always added as their own Product with empty description and
				// code, never merged.
				if (findProd.getCount() == 0) {
					//ean no encontrado en BBDD
					Product pedProd = new Product(ean, "", "");
					listaProductos.add(pedProd);
				} else {
					findProd.moveToFirst();
					String descripcion = getColumnValue(findProd, KEY_EANS_DESCRIPCION);
					String cod_articulo = getColumnValue(findProd, KEY_EANS_codarticulo);
					// First EAN for a code creates the Product; later ones mark it multiple and
					// add to otherEans.
					if (!listaCodarticulo.contains(cod_articulo)) {
						Product pedProd = new Product(ean, descripcion, cod_articulo);
						listaProductos.add(pedProd);
						listaCodarticulo.add(cod_articulo);
					} else {
						for (Product prod : listaProductos) {
							if (prod.codigo.equals(cod_articulo)) {
								prod.multiple = true;
								prod.otherEans.add(ean);
							}
						}
					}

				}
				findProd.close();
			}
			findcursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return listaProductos;
	}

	/**
	 * Returns catalogue products whose article code is in the favourites list, filtered by family
	 * and description, in the order of that list.
	 */
	public List<Product> findFrequentProducts(String descripcion, String familia) {
		List<Product> productos_list = new ArrayList<Product>();

		SharedPreferenceUtils pref = SharedPreferenceUtils.getInstance(context);

		List<String> favoritos_id = pref.getList(FAVORITOS);
		// An empty favourites list returns early, so no empty IN () clause is ever built.
		if (favoritos_id.isEmpty()) {
			return productos_list; //Devolvemos lista vacia
		}

		String nexo = " AND ";
		List<String> args = new ArrayList<String>();

		String query;
		if (familia == null || familia.isEmpty()) {
			query = "SELECT * FROM " + T_EANS;
			nexo = " WHERE ";
		} else {
			query= "SELECT * FROM "+T_EANS +" WHERE " + KEY_EANS_familia + " == ?";
			args.add(familia);
		}
		if (descripcion!=null && !descripcion.isEmpty()) {
			query += nexo + KEY_EANS_DESCRIPCION + " LIKE ?";
			args.add("%" + descripcion + "%");
			nexo = " AND ";
		}
		// One placeholder per favourite: ["A12", "B7"] gives "IN (?, ?)".
		query += nexo + KEY_EANS_codarticulo + " IN (";

		String aux = "";
		for (String artid:favoritos_id) {
			query += aux + "?";
			args.add(artid);
			aux = ", ";
		}

		query += ")";

		//Ordenamos según la posición del articulo en la lista de favoritos
		query += " ORDER BY CASE " + KEY_EANS_codarticulo + " ";
		// The CASE maps each favourite to its list position, so with ["A12", "B7"] A12 rows sort
		// before B7 rows. The codes are bound a second time for these placeholders.
		for (int i = 0; i < favoritos_id.size(); i++) {
			query += " WHEN ? THEN " + i;
			args.add(favoritos_id.get(i));
		}
		query += " END ";

		// Args hold family, description pattern, IN codes, then CASE codes, matching placeholder
		// order.
		Cursor cursor = database.rawQuery(query, args.toArray(new String[0]));
		ArrayList<String> lista_codigosarticulo = new ArrayList<String>();

		try {
			String ean, cod_articulo, familia_aux, descripcionproducto;
			while (cursor.moveToNext()) {
				descripcionproducto = getColumnValue(cursor, KEY_EANS_DESCRIPCION);
				cod_articulo = getColumnValue(cursor, KEY_EANS_codarticulo);
				ean = getColumnValue(cursor, KEY_EAN);
				familia_aux = getColumnValue(cursor, KEY_EANS_familia);
				if (!lista_codigosarticulo.contains(cod_articulo)) {
					productos_list.add(new Product(ean, descripcionproducto, cod_articulo, familia_aux));
					lista_codigosarticulo.add(cod_articulo);
				} else {
					for (Product p : productos_list) {
						if (p.codigo.equals(cod_articulo)) {
							p.multiple = true;
							p.otherEans.add(ean);
						}
					}
				}
			}
		} finally {
			cursor.close();
		}

		return productos_list;
	}

	/**
	 * The parameters are read on the calling thread before the request starts. The listener runs
	 * on the background thread and gets only the first line of the response. Without a numeric
	 * customer code, on a non-200 reply or on an IOException it is never called.
	 */
	public void getURLimageLegacy(final String ean, final UrlListener listener) {
		String codigoCliente = getParametro("sCodigoCliente");
		// Without a numeric customer code there is no image URL to ask for.
		if (!StringUtils.isNumeric(codigoCliente)) return;

		// A second adapter reads the image URL base; its close() does nothing.
		DBAdapter db = new DBAdapter(context);
		db.open();
		// The URL is the sGetImgURL parameter, a fixed "/?id=7" prefix, the customer code
		// multiplied by 23, and the EAN. parseInt is safe here only because the code was checked
		// as numeric above.
		final String url = db.getParametro("sGetImgURL") + "/?id=7" + 23*(Integer.parseInt(codigoCliente)) + "&img=" + ean;
		Log.d(TAG, "[URLIMAGE][" + ean + "] Cargando URL Image para EAN");
		db.close();

		// The request runs off the calling thread, and the listener is called from this thread.
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = OpenHttpConnection(url);

					if(in != null) {
						// The response is decoded as ISO-8859-1, with an 8-character read buffer.
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), 8);
						String imgUrl;
						try {
							imgUrl = reader.readLine(); //Leemos la URL
						} finally {
							in.close(); //Cerramos stream
						}
						// readLine returns null on an empty body, so the listener can receive
						// null.
						listener.onUrlReady(imgUrl);
					} else {
						Log.d(TAG, "[URLIMAGE][" + ean + "] Error cargando URL Image para EAN");
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Returns the response stream for a 200 reply, or null for any other status.
	 */
	private static InputStream OpenHttpConnection(String urlString) throws IOException {
		InputStream in = null;
		URLConnection conn;

		URL url = new URL(urlString);
		conn = url.openConnection();

		// Non-HTTP URLs are rejected before any connection is attempted.
		if (!(conn instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP connection");
		}
		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			// Redirects are followed, so the status checked below is the one from the final
			// location.
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		}
		catch (Exception ex)
		{
			// Every failure during connect surfaces as the same IOException, without the original
			// cause.
			throw new IOException("Error connecting");
		}
		return in;
	}

	/**
	 * The database handle is not closed here and remains usable after this call.
	 */
	public void close() {
		//No es necesario cerrar nada aquí
	}

}
