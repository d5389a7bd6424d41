/*
 * Binds a list of Product records to card views in a RecyclerView, showing each product's
 * description and photo and wiring two taps per card. Tapping the photo puts its bitmap into an
 * expanded image view in the host activity and tints that view's container with the bitmap's
 * top-left pixel colour. It also hooks up previous and next arrows that cycle through the
 * product's image list using the index stored on the Product itself. Tapping the order button
 * opens ActivityProductos with the product's EAN and code. The activity passed to the constructor
 * supplies these shared views and starts the new screen.
 */
package com.android.codibarres;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.codibarres_ddbb.Product;
import com.android.utils.ImageLoader;
import com.ralvolin.gestionproductos.R;

import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {

    /**
     * Host activity; its layout is searched on every photo tap for prevItem, nextItem,
     * expanded_image and expanded_image_container.
     */
    private AppCompatActivity mActivity;

    /**
     * Holds the four child views of one card, found once when the card is created, so binding does
     * not search the layout again.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView productDesc;
        ImageView productPhoto;
        Button pedirBtn;

        ProductViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            productDesc = itemView.findViewById(R.id.product_desc);
            productPhoto = itemView.findViewById(R.id.product_picture);
            pedirBtn = itemView.findViewById(R.id.btnPedir);
        }
    }

    /**
     * Backing list indexed by adapter position; the adapter keeps the caller's list reference
     * rather than a copy of its own.
     */
    private List<Product> products;

    ProductListAdapter(List<Product> data, AppCompatActivity activity) {
        this.products = data;
        mActivity = activity;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the item view itself; passing the
        // parent still lets layout params from the XML apply.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.component_cardview, viewGroup, false);
        ProductViewHolder pvh = new ProductViewHolder(view);
        return pvh;
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, int i) {
        // Declared final so the nested click listeners can capture this product and mutate its
        // imagePosition.
        final Product product = products.get(i);
        holder.productDesc.setText(product.desc);
        holder.productPhoto.setEnabled(false);
        ImageLoader.load(product, holder.productPhoto);
        holder.productPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both arrows are hidden first and then handed to
                // ImageLoader.loadAlternativeImages below along with the product.
                final ImageView prevView = mActivity.findViewById(R.id.prevItem);
                final ImageView nextView = mActivity.findViewById(R.id.nextItem);
                prevView.setVisibility(View.INVISIBLE);
                nextView.setVisibility(View.INVISIBLE);
                final ImageView fullSizeImageView = mActivity.findViewById(R.id.expanded_image);
                final View fullSizeImageViewContainer = mActivity.findViewById(R.id.expanded_image_container);
                if (fullSizeImageView != null && fullSizeImageViewContainer != null) {
                    // The drawable is cast to BitmapDrawable, so this tap relies on the loader
                    // having set a bitmap-backed drawable on the photo.
                    Bitmap bitmap = ((BitmapDrawable) holder.productPhoto.getDrawable()).getBitmap();
                    fullSizeImageView.setImageBitmap(bitmap);
                    // The top-left pixel becomes the container background, so the area around the
                    // expanded image takes the colour of the image's corner.
                    int pixel = bitmap.getPixel(0, 0);
                    fullSizeImageViewContainer.setVisibility(View.VISIBLE);
                    fullSizeImageViewContainer.setBackgroundColor(pixel);
                }

                ImageLoader.loadAlternativeImages(product, prevView, nextView);
                // setOnClickListener keeps a single listener, so each photo tap replaces the arrow
                // handlers left by an earlier product.
                prevView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Wraps backwards: with 3 images at index 0, the decrement gives -1, which
                        // resets to 2.
                        product.imagePosition--;
                        if (product.imagePosition < 0) {
                            product.imagePosition = product.images.size() - 1;
                        }
                        Bitmap bitmap = product.images.get(product.imagePosition);
                        fullSizeImageView.setImageBitmap(bitmap);
                        int pixel = bitmap.getPixel(0, 0);
                        fullSizeImageViewContainer.setVisibility(View.VISIBLE);
                        fullSizeImageViewContainer.setBackgroundColor(pixel);
                    }
                });
                nextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Wraps forwards: with 3 images at index 2, the increment gives 3, which
                        // resets to 0. The index lives on the Product, so it persists between
                        // taps.
                        product.imagePosition++;
                        if (product.imagePosition >= product.images.size()) {
                            product.imagePosition = 0;
                        }
                        Bitmap bitmap = product.images.get(product.imagePosition);
                        fullSizeImageView.setImageBitmap(bitmap);
                        int pixel = bitmap.getPixel(0, 0);
                        fullSizeImageViewContainer.setVisibility(View.VISIBLE);
                        fullSizeImageViewContainer.setBackgroundColor(pixel);
                    }
                });

            }
        });
        holder.pedirBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than taken from the bound index i, since
                // items may have moved since this card was bound.
                final int position = holder.getAdapterPosition();
                Product product = products.get(position);
                Intent intent = new Intent(mActivity, ActivityProductos.class);
                // Passes three extras under the keys "sEAN", "codigoArticulo" and "enableBack",
                // the last always true.
                intent.putExtra("sEAN", product.ean);
                intent.putExtra("codigoArticulo", product.codigo);
                intent.putExtra("enableBack", true);
                mActivity.startActivity(intent);
                // Replaces the default activity transition with a cross-fade.
                mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }


}
