/*
 * Shows product photos fetched with Picasso from a storage bucket, one URL per EAN: the product's
 * own EAN first, then its other EANs. load tries each URL from cache and then from the network,
 * and moves to the next URL only when both fail; it ends on a placeholder chosen by connectivity.
 * loadAlternativeImages walks the same list, collecting bitmaps into product.images. Both paths
 * post their Picasso work to the main looper and consume the URL list by removing its head.
 * initialize clears Picasso's cache at most once a day.
 */
package com.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.codibarres_ddbb.Product;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.squareup.picasso.Target;
import com.ralvolin.gestionproductos.R;

import java.util.ArrayList;
import java.util.List;

public class ImageLoader {

    private static final String TAG= "ImageLoader";
    private static final String LAST_CACHE_CLEAR= "last_cache_clear";
    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    private static final long MAX_CACHE= 1000 * 60 * 60 * 24; //1 día

    /**
     * A missing timestamp reads as 0, so the first run always clears. The new time is saved only
     * after clearing, so the next clear waits another full day.
     */
    public static void initialize(Context context){
        //limpio la cache solo cada 24h
        long lastCacheClear= SharedPreferenceUtils.getInstance(context).getLongValue(LAST_CACHE_CLEAR, 0L);
        if (System.currentTimeMillis() - lastCacheClear > MAX_CACHE){
            PicassoTools.clearCache(Picasso.get());
            SharedPreferenceUtils.getInstance(context).setValue(LAST_CACHE_CLEAR, System.currentTimeMillis());
        }

    }

    /**
     * Returns a new mutable list on each call, which the loaders rely on because they remove
     * entries as they go.
     */
    public static List<String> getUrls(Product product){
        List<String> urls= new ArrayList<>();
        urls.add(getUrl(product.ean));
        for (String otherEan: product.otherEans) {
            urls.add(getUrl(otherEan));
        }
        return urls;
    }


    /**
     * The EAN goes into the object name raw, after an encoded slash, giving the object
     * img/<ean>.jpg in the bucket.
     */
    public static String getUrl(String ean){
        return "https://firebasestorage.googleapis.com/v0/b/fotos-productos-pvm.appspot.com/o/img%2F" + ean +".jpg?alt=media";
    }


    /**
     * Loading is posted to the main thread, so the log below runs before any image arrives.
     */
    public static void load(Product product, ImageView productPhoto){
        List<String> urls= getUrls(product);
        loadImage(productPhoto, urls);
        Log.d(TAG, "[URLIMAGE] Url en memory cache");
    }


    // primero intenta cargar de la cache y, si falla, de la red; si tampoco, prueba la siguiente url
    private static void loadImage(final ImageView productPhoto, final List<String> urls){
        // An empty or null list shows the not-available image at once, without posting anything.
        if (urls == null || "null".equals(urls) || urls.size() == 0) {
            Log.d(TAG, "[URLIMAGE] Imagen no existe (null)");
            productPhoto.setImageResource(R.drawable.product_imagennodisponible);
        }
        else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    // The first try uses NetworkPolicy.OFFLINE, so only Picasso's caches are read
                    // and no request goes out.
                    Picasso.get()
                            .load(urls.get(0))
                            .placeholder(R.drawable.product_cargando)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .into(productPhoto, new Callback() {
                                @Override
                                public void onSuccess() {
                                    Log.d(TAG, "[URLIMAGE] Imagen cargada de cache");
                                    productPhoto.setEnabled(true);
                                }

                                @Override
                                public void onError(Exception e) {
                                    Log.d(TAG, "[URLIMAGE] Cargando imagen de Network");

                                    // The second try allows the network for the same URL. Its
                                    // error drawable is the loading image, so that image stays up
                                    // while further URLs are tried.
                                    Picasso.get()
                                            .load(urls.get(0))
                                            .placeholder(R.drawable.product_cargando)
                                            .error(R.drawable.product_cargando)
                                            .into(productPhoto, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    Log.d(TAG, "[URLIMAGE] Cargada imagen de Network");
                                                    productPhoto.setEnabled(true);
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    // Drops the failed head and retries with the rest.
                                                    // With [A, B], A fails both tries and is removed,
                                                    // then B is tried. If B also fails, the list is
                                                    // empty and the final image depends on connectivity,
                                                    // which needs NetworkManager to have been
                                                    // initialized first.
                                                    urls.remove(0);

                                                    if (urls.size()==0){
                                                        Log.d(TAG, "[URLIMAGE] Error cargando imagen de Network: " +e.getMessage());

                                                        if (NetworkManager.getInstance().hasInternetConnection())
                                                            productPhoto.setImageResource(R.drawable.product_imagennodisponible);
                                                        else
                                                            productPhoto.setImageResource(R.drawable.internet_error);
                                                    } else
                                                        loadImage(productPhoto, urls);
                                                }
                                            });
                                }
                            });
                }
            });
        }
    }

    // Carga imágenes en product.images
    public static void loadAlternativeImages(final Product product, final ImageView prevItem, final ImageView nextItem) {
        // Cleared first so that repeated calls do not append duplicates.
        product.images.clear();

        List<String> urls= getUrls(product);
        // Starts only when the product has at least one other EAN. With none, images stays empty
        // and the arrows are left as they are.
        if (urls != null && urls.size() > 1) {
            loadAlternativeImages(product, prevItem, nextItem, urls);

        }
    }

    private static void loadAlternativeImages(final Product product, final ImageView prevItem, final ImageView nextItem, final List<String> urls) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Picasso.get().load(urls.get(0))
                        .into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                product.images.add(bitmap);
                                // The arrows appear once two bitmaps have loaded and are never
                                // hidden here.
                                if (product.images.size() > 1) {
                                    prevItem.setVisibility(View.VISIBLE);
                                    nextItem.setVisibility(View.VISIBLE);
                                }

                                urls.remove(0);

                                if (urls.size() > 0) {
                                    loadAlternativeImages(product, prevItem, nextItem, urls);
                                }

                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                // A failed URL is skipped the same way, so one missing photo does
                                // not stop the rest.
                                urls.remove(0);

                                if (urls.size() > 0) {
                                    loadAlternativeImages(product, prevItem, nextItem, urls);
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        });
            }
        });
    }

}
