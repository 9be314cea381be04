/*
 * Picks random advertising images for a list of ImageViews and draws each one scaled to its view.
 * A singleton holds two fixed catalogs of bundled drawables. On every assignImages call,
 * reloadPools rebuilds per-AdType pools from those catalogs, from the product images held in
 * PictureCache, and from seasonal blackout dates. assignImages then takes an image, per view, from
 * a weighted random pool matching the AdType of the view's current tag, removes it so it is not
 * repeated within the call, and stores it as the new tag. The bitmap is decoded and scaled later
 * in a pre-draw listener, and AdClickListener turns a tap into a product listing search through
 * that tag.
 */
package selrilix.android.sparpionierbase.imagedownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MarketingImageLoader {

    /**
     * Size selector for callers; nothing in this class reads it.
     */
    public static enum ImageSize {
        SMALL, BIG
    }

    /**
     * Fixed catalogs built once in the constructor. The same AdImage objects are copied into the
     * pools on every reload, so setShown in assignImages changes these shared instances.
     */
    private List<AdImage> categoryBitmaps, productBitmaps;
    /**
     * Per-AdType working lists, cleared and refilled by reloadPools. assignImages removes entries
     * from them as it picks, so their contents only last for one call.
     */
    private HashMap<AdImage.AdType, List<AdImage>> categoryPool, productPool;
    private PictureCache pictureCache;
    private Context context;
    // Gewichtung, mit der die Bildpools zufällig ausgewählt werden.
    // Aktuell hat der productImagePool dreimal höhere Chance als der categoryPool.
    private static int categoryWeight = 25;
    /**
     * assignImages draws nextInt(category + product + other), which is nextInt(100) with these
     * values. Draws 0 to 74 go to productImagePool and 75 to 99 to categoryPool; the third branch
     * is only reachable while otherWeight is above zero.
     */
    private static int productWeight = 75;
    // Gewicht für die direkte Auswahl aus dem productPool.
    private static int otherWeight = 0;

    /**
     * Product images read from PictureCache, grouped by AdType; they are kept apart from the
     * bundled productBitmaps that fill productPool.
     */
    private HashMap<AdImage.AdType, List<AdImage>> productImagePool;

    private static MarketingImageLoader instance = null;

    /**
     * Needs AppUtils to already have an application context, since both this constructor and
     * PictureCache.getInstance read it. The catalogs below are built only here, once per process.
     */
    private MarketingImageLoader() {
        categoryBitmaps = new ArrayList<AdImage>();
        productBitmaps = new ArrayList<AdImage>();
        this.categoryPool = new HashMap<AdImage.AdType, List<AdImage>>();
        this.productPool = new HashMap<AdImage.AdType, List<AdImage>>();
        this.context = AppUtils.getAppContext();
        this.pictureCache = PictureCache.getInstance();
        this.productImagePool = new HashMap<AdImage.AdType, List<AdImage>>();
        categoryBitmaps.add(new AdImage(R.drawable.category_kaese, "Käse", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_babynahrung, "Babynahrung", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_bier, "Bier", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_brot, "Brot", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_butter, "Butter", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_dekorative_kosmetik, "Dekorative Kosmetik", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_desserts, "Desserts", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_eis, "Eis", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_fischstaebchen, "Fischstäbchen", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_fruchtgummi, "Fruchtgummi", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_haushaltsreiniger, "Haushaltsreiniger", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_hautpflege, "Hautpflege", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_kaffee, "Kaffee", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_konfituere, "Konfitüre", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_mineralwasser, "Mineralwasser", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_mundpflege, "Mundpflege", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_nudeln, "Nudeln", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_pizza, "Pizza", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_pralinen, "Pralinen", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_saefte, "Säfte", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_schokolade, "Schokolade", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_spirituosen, "Spirituosen", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_tierfutter, "Tierfutter", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_waeschepflege, "Wäschepflege", AdImage.AdType.TYPE_1X1));
        categoryBitmaps.add(new AdImage(R.drawable.category_wein, "Wein", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_actimel, "Danone Actimel", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_activia, "Danone Activia", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_becks, "Beck's", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_dallmayr_classic, "Dallmayr", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_dallmayr_pads, "Dallmayr", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_dallmayr_prodomo, "Dallmayr Prodomo", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_dany, "Danone Dany Sahne", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_duplo, "Ferrero Duplo", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_erdinger, "Erdinger", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_fa_deo, "Fa Deo", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_fa_dusche, "Fa Dusche", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_franziskaner, "Franziskaner", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_fruchtzwerge, "Danone Fruchtzwerge", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_gliss, "Schwarzkopf Gliss Kur", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_hanuta, "Hanuta", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_hasseroeder, "Hasseröder", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_milchschnitte, "Ferrero Milch-Schnitte", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_moncheri, "Mon Cheri", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_nutella, "Nutella", AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_ofenfrische,"Dr. Oetker Die Ofenfrische",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_paula,"Dr. Oetker Paula",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_persil,"Persil",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_perwoll,"Perwoll",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_pril,"Pril",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_ristorante,"Dr. Oetker Ristorante",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_rittersport,"Ritter Sport",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_rocher,"Ferrero Rocher",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_schauma,"Schauma",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_somat,"Somat",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_spee,"Spee",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_syoss,"Syoss",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_theramed,"Theramed",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_vernel,"Vernel",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_vitalis,"Dr. Oetker Vitalis",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_weisser_riese,"Weißer Riese",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_woelkchen,"Dr. Oetker Wölkchen",  AdImage.AdType.TYPE_1X1));
        productBitmaps.add(new AdImage(R.drawable.product_baccardi_gold,"Bacardi",  AdImage.AdType.TYPE_1X2));
        productBitmaps.add(new AdImage(R.drawable.product_martini,"Martini",  AdImage.AdType.TYPE_1X2));
        productBitmaps.add(new AdImage(R.drawable.product_becks_flasche,"Beck's",  AdImage.AdType.TYPE_1X2));
        productBitmaps.add(new AdImage(R.drawable.product_erding_weiss_flasche,"Erdinger",  AdImage.AdType.TYPE_1X2));
        productBitmaps.add(new AdImage(R.drawable.product_franzis_flasche,"Franziskaner",  AdImage.AdType.TYPE_1X2));
        productBitmaps.add(new AdImage(R.drawable.product_hass_flasche,"Hasseröder",  AdImage.AdType.TYPE_1X2));
    }

    /**
     * Creates the instance on the first call; every later call returns that same object with its
     * catalogs.
     */
    public static MarketingImageLoader getInstance() {
        if (MarketingImageLoader.instance == null) {
            MarketingImageLoader.instance = new MarketingImageLoader();
        }
        return MarketingImageLoader.instance;
    }

    /**
     * Weist den übergebenen ImageViews zufällige Werbebilder zu. Der Typ des
     * Bildes wird aus dem bereits gesetzten Tag der ImageView gelesen; danach
     * wird das neue Bild als Tag gesetzt.
     */
    public void assignImages(List<ImageView> images) {
        // Rebuilding first gives each call full pools, so images removed from the lists during an
        // earlier call are available again.
        this.reloadPools();

        Iterator<ImageView> imagesIterator = images.iterator();
        Random rand = new Random();
        int loopcount = 0;

        while (imagesIterator.hasNext()) {
            ImageView view = imagesIterator.next();
            boolean changetonotshown = false;
            int randomList = rand.nextInt(categoryWeight + productWeight + otherWeight);

            List<AdImage> currentList;
            int length = 0;
            // Liste A
            if (randomList < productWeight) {
                // The view's existing tag must be an AdImage, or the cast throws; its AdType picks
                // which sub-list is used. Only this branch sets length, so for the other pools
                // shownElements below is zero or negative and no image gets skipped.
                currentList = this.productImagePool.get(((AdImage) view.getTag()).getAdType());
                length = currentList.size();
            }
            // Liste B
            else if (randomList < categoryWeight + productWeight) {
                currentList = this.categoryPool.get(((AdImage) view.getTag()).getAdType());
            } else {
                currentList = this.productPool.get(((AdImage) view.getTag()).getAdType());
            }
            // Zu kleine Listen werden mit bis zu fünf Produktbildern aufgefüllt
            if (currentList.size() < 10 && randomList < categoryWeight + productWeight) {
                List<AdImage> prodlist = this.productPool.get(((AdImage) view.getTag()).getAdType());
                for (int i = 0; i < Math.min(5, prodlist.size()); i++) {
                    currentList.add(prodlist.remove(rand.nextInt(prodlist.size())));
                }
            }

            // Bilder zu bereits angezeigten Seiten überspringen, solange genug übrig bleiben
            int shownElements = length - (images.size() - loopcount);
            int newPos = -1;

            while (true) {
                // Page names are fetched again on every pass, and a skipped image is removed from
                // currentList, so the next random pick comes from what is left.
                ArrayList<String> listShownPages = BaseFragment.getPageNames();
                newPos = rand.nextInt(currentList.size());
                if (listShownPages.contains(currentList.get(newPos).getQueryKey())
                        && shownElements > 0) {
                    shownElements--;
                    currentList.remove(newPos);
                    continue;
                }
                break;
            }

            // Removing the chosen image keeps the same picture from appearing on two views in one
            // call. Because of this and the skips, each view shrinks the list it used.
            AdImage img = currentList.remove(newPos);

            // changetonotshown is never changed in this method, so each chosen image is marked
            // with setShown(false).
            img.setShown(changetonotshown);

            // The old drawable is cleared first, so the view shows nothing until the pre-draw
            // listener sets the new bitmap.
            MarketingImageLoader.recycleImage(view);
            loadImageInto(view, img);
            // The tag is set after registering the listener but before the next draw pass.
            // onPreDraw compares the tag with its own item, so if assignImages runs again before a
            // draw, the older listener leaves the view alone.
            view.setTag(img);
            loopcount++;
        }
    }

    /**
     * Waits for the next pre-draw callback so the view's measured width and height are known;
     * before layout they can be zero.
     */
    private void loadImageInto(final ImageView imageView, final AdImage item) {
        ViewTreeObserver observer = imageView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ImageView view = imageView;
                ViewTreeObserver currentObserver = view.getViewTreeObserver();
                // The listener removes itself on its first call, so each assignment decodes and
                // scales its bitmap at most once.
                currentObserver.removeOnPreDrawListener(this);
                // Returning true lets the draw continue even when this image has already been
                // replaced on the view.
                if (imageView.getTag() != item) return true;

                // draw here
                float density = AppUtils.getNavigator().getDensity();
                // The measured size, which is already in pixels, is multiplied by the navigator's
                // density to give the target size passed to scaleBitmap.
                float height = density * imageView.getMeasuredHeight();
                float width = density * imageView.getMeasuredWidth();
                try{
                    Bitmap bitmap = MarketingImageLoader.this.scaleBitmap(item, width, height);
                    imageView.setImageBitmap(bitmap);
                }catch (Exception e){
                    // Any failure in decoding or scaling leaves the view without an image instead
                    // of ending the draw pass.
                    imageView.setImageResource(0);
                }
                return true;
            }
        });
    }

    /**
     * Scales uniformly so the whole bitmap fits inside width by height. Example: a 600x300 bitmap
     * in a 300x200 area gives scaleX 0.5 and scaleY about 0.67; the smaller one, 0.5, yields a
     * 300x150 result.
     */
    private Bitmap scaleBitmap(AdImage item, float width, float height) {
        // Returns bitmap that is scaled by factor
        Bitmap bitmap = item.decodeBitmap(AppUtils.getAppContext());
        // Get images original width and height
        int bitmapWidth = bitmap.getWidth(); // this is the original width of the decoded image
        int bitmapHeight = bitmap.getHeight(); // this is the original height of the decoded image

        // scale image to fit exactly into the container regarding the ratio
        // calculate the scale
        float scaleX = width / (float) bitmapWidth;
        float scaleY = height / (float) bitmapHeight;

        float scale = Math.min(scaleX, scaleY); // the scaling factor

        Matrix scaleMatrix = new Matrix(); // Use a matrix
        scaleMatrix.postScale(scale, scale); // Set scaling factor

        // Create new bitmap object with desired scaling
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, scaleMatrix, true);
        // DENSITY_NONE stops the framework from rescaling the bitmap again for screen density when
        // it is drawn.
        scaledBitmap.setDensity(Bitmap.DENSITY_NONE);

        return scaledBitmap;
    }

    /**
     * Takes the view's bitmap when it has one and then always clears the drawable; the bitmap
     * itself is not recycled here.
     */
    public static void recycleImage(ImageView img) {
        Drawable drawable = img.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        img.setImageDrawable(null);
    }

    /**
     * The listener reads the tag only when the view is clicked, so it follows whichever image
     * assignImages stored last.
     */
    public void attachClickListener(ImageView view) {
        view.setOnClickListener(this.new AdClickListener());
    }

    /**
     * Registers an empty list for every AdType in all three maps, so the get calls in assignImages
     * never return null for a known type.
     */
    private void reloadPools() {
        this.categoryPool.clear();
        this.productPool.clear();
        this.productImagePool.clear();
        for (AdImage.AdType type : AdImage.AdType.values()) {
            this.categoryPool.put(type, new ArrayList<AdImage>());
            this.productPool.put(type, new ArrayList<AdImage>());
            this.productImagePool.put(type, new ArrayList<AdImage>());
        }
        // Reads the cache file again and merges its entries into the cache, so images saved since
        // the last call are included.
        this.pictureCache.loadFromFile();
        List<AdImage> list = this.pictureCache.getByType(AdImage.AdCategory.PRODUCT_IMAGE);
        for (AdImage img : list) {
            // Cached images without an AdType are logged and left out of every pool.
            if(img.getAdType() != null)  this.productImagePool.get(img.getAdType()).add(img);
            else AppLog.error(this,"Ein MarketingImage- Objekt hat null als type. Es hat den Namen: "+ img.getResourceId()+" und den Suchbegriff: "+img.getQueryUrl());
        }

        for (AdImage img : this.categoryBitmaps) {
            this.categoryPool.get(img.getAdType()).add(img);
        }

        // Sperrzeiten je Bild: [0] == Startmonat, [1] == Starttag, [2] == Endmonat, [3] == Endtag
        Map<String, int[]> sperrzeiten = new HashMap<String, int[]>();
        // Keys are the resource ids as strings, matched against each image's getImageData. Months
        // are zero-based like Calendar.MONTH, so {5,1,7,31} covers June 1 to August 31.
        sperrzeiten.put(String.valueOf(R.drawable.product_moncheri), new int[]{5,1,7,31});
        sperrzeiten.put(String.valueOf(R.drawable.product_rocher), new int[]{5,1,8,14});

        Calendar calendar = Calendar.getInstance(); //initializing the calendar
        // Encoding the date as month*100 + day keeps a day-of-month from ever outweighing a month.
        // Example: August 20 becomes 7*100 + 20 = 720.
        int month = calendar.get(Calendar.MONTH); //Jan = 0, Dez = 11
        int day = calendar.get(Calendar.DAY_OF_MONTH); // the month's day, e.g. 1 to 31
        for (AdImage img : this.productBitmaps) {
            int[] sperre;
            // Month and day are compared together as one date, so an image is left out only when
            // the date lies between sperre[0]/sperre[1] and sperre[2]/sperre[3]. For
            // {5,1,8,14} this means June 1 through September 14.
            if ((sperre = sperrzeiten.get(img.getImageData())) == null || !(month*100+day >= sperre[0]*100+sperre[1] && month*100+day <= sperre[2]*100+sperre[3])) {
            // Products with no blackout entry, or whose period does not include today, go into the
            // pool; a blackout period is never checked across a year boundary.
            this.productPool.get(img.getAdType()).add(img);
            }
        }
    }



    /**
     * Inner class, so it is created through an existing loader. It opens a product-ad listing for
     * the clicked image's query URL and passes the resource id only when the image came from the
     * cache.
     */
    class AdClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AdImage imgData = (AdImage) v.getTag();
            AppUtils.getNavigator().getSearchController().openListing(ListingType.ProdAd,
                    imgData.getQueryUrl(),
                    null, null, null,
                    imgData.isFromCache() ? imgData.getResourceId() : null, true);
        }
    }
}
