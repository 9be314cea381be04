/*
 * Holds one shopping list entry that is either a dated shop offer or a free-text own note, stored
 * by Gson under one-letter keys. Offers are identified by product name and own notes by their
 * text, and equals, hashCode and matches all follow this rule, so two entries with the same key
 * count as the same entry. updateFrom merges a newer copy into an existing matching instance by
 * reflection. isExpired compares the parsed offer date against the start of today and drives the
 * red text colour. Each constructed instance takes a fresh transient id from a shared counter.
 */
package selrilix.android.sparpionierbase.shoppinglist;

import android.graphics.Color;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.OfferBase;
import selrilix.android.sparpionierbase.ads.OfferDetail;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class OfferEntry {

	/**
	 * Shared by every constructor; getAndAdd keeps ids unique even when entries are built on
	 * several threads.
	 */
	private static final AtomicLong instanceCounter = new AtomicLong();

	@SerializedName("a")
	private static final String ownNoteShopTitle = AppUtils.getAppContext().getString(
			R.string.activity_shoppinglist_ownnote_shop_title);

	public static enum EntryKind {
		OFFER, OWN_ENTRY
		
	}

	@SerializedName("b")
	private String productName = "";
	@SerializedName("c")
	private String category = null;
	@SerializedName("d")
	private String shop = null;
	@SerializedName("e")
	private String text = null;
	@SerializedName("f")
	private String detail = null;
	@SerializedName("g")
	private String period = null;
	@SerializedName("h")
	private Date date = null;

	@SerializedName("i")
	private String url = null;
	@SerializedName("j")
	private String thumbnail = null;
	@SerializedName("k")
	private OfferBase.RatingLevel imageType = null;
	@SerializedName("l")
	private final EntryKind kind;

	@SerializedName("m")
	private boolean visible = true;
	
	@SerializedName("n")
	private int rank = 1;
	
	@SerializedName("o")
	private double price;

	/**
	 * Transient, so it is neither serialized nor touched by updateFrom; it identifies this object,
	 * not the entry it describes.
	 */
	private transient long instanceId;

	public OfferEntry() {
		this.instanceId = instanceCounter.getAndAdd(1);
		kind = EntryKind.OFFER;
	}

	public OfferEntry(String text) {
		this.instanceId = instanceCounter.getAndAdd(1);
		kind = EntryKind.OWN_ENTRY;
		// Own notes get the localized own-note title in place of a real shop name.
		this.shop = ownNoteShopTitle;
		this.text = text;
	}

	public OfferEntry(String productName, String category, String shop, String text,
			String detail, String period, String date, String url, String thumbnail,
			OfferBase.RatingLevel itemImageType, double price, int rank) {
		this.instanceId = instanceCounter.getAndAdd(1);
		kind = EntryKind.OFFER;
		this.productName = productName;
		this.category = category;
		this.shop = shop;
		this.text = text;
		this.detail = detail;
		this.period = period;
		// The incoming date text is parsed here; see parseDate for what happens when it is
		// malformed.
		this.date = parseDate(date);
		this.url = url;
		this.thumbnail = thumbnail;
		this.imageType = itemImageType;
		this.rank = rank;
		this.price = price;
	}
	
	public OfferEntry(OfferDetail offerDetail){
		this(offerDetail,1);
	}
	
	public OfferEntry(OfferDetail offerDetail, int rank){
		this(offerDetail.getOfferSecId(),
				offerDetail.getMarketSecId(),
				offerDetail.getMarketName(),
				offerDetail.getItemText1(),
				offerDetail.getItemText2(),
				offerDetail.getDate(), 
				offerDetail.getDateUntil(),
				offerDetail.getPrice(),
				offerDetail.getBasePrice(),
				offerDetail.getRatingLevel(),
				offerDetail.getSaving().doubleValue(),
				rank);
	}

	public String getProductName() {
		return productName;
	}

	public String getCategory() {
		return category;
	}

	public String getShop() {
		return shop;
	}

	public String getText() {
		return text;
	}

	public String getDetail() {
		return detail;
	}

	public String getPeriod() {
		return period;
	}

	public int getTextColor() {
		return isExpired() ? Color.RED : Color.BLACK;
	}

	public Date getDate() {
		return date;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public OfferBase.RatingLevel getImageType() {
		return imageType;
	}

	public EntryKind getKind() {
		return kind;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visibility) {
		this.visible = visibility;
	}

	public boolean isExpired() {
		// Own notes never expire. Offers expire only once their date falls before the start of
		// today, so an offer dated today stays unexpired for the whole day.
		return kind != EntryKind.OWN_ENTRY && date.before(AppUtils.getStartOfToday());
	}
	
	public int getRank(){
		return rank;
	}
	
	public void setRank(int rank){
		this.rank = rank;
	}
	
	public double getPrice() {
		return price;
	}

	private static Date parseDate(String string) {
		Date d;
		try {
			// Expects day.month.four-digit-year; a new formatter per call avoids sharing
			// SimpleDateFormat, which is not thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
			d = sdf.parse(string);
		} catch (ParseException e) {
			AppLog.error(OfferEntry.class, "Datum konnte nicht geparst werden");
			d = new Date();
		}

		return d;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof OfferEntry) && matches((OfferEntry) o);
	}

	public boolean matches(OfferEntry e) {
		// Kinds must agree first, so an offer and an own note with equal text never match.
		if (kind.equals(e.kind)) {
			switch (kind) {
			case OFFER:
				return productName.equals(e.productName);
			default:
				return text.equals(e.text);
			}
		} else {
			return false;
		}

	}

	@Override
	public int hashCode() {
		switch (kind) {
		case OFFER:
			// Uses the same key as matches, keeping hashCode consistent with equals.
			return productName.hashCode();
		default:
			return text.hashCode();
		}
	}

	public long getInstanceId() {
		return instanceId;
	}

	public boolean updateFrom(OfferEntry e) {
		boolean changed = false;
		// Nothing is copied unless e is the same entry by key; the return value reports whether
		// any field actually changed.
		if (matches(e)) {
			// getDeclaredFields also returns the static counter and title and the transient
			// instanceId, which the loop skips; kind is final but never differs here because
			// matches required equal kinds.
			Field[] fields = OfferEntry.class.getDeclaredFields();

			for (Field field : fields) {
				field.setAccessible(true);

				// if it's static, continue
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				// transiente ignorieren
				 if (Modifier.isTransient(field.getModifiers())) {
				 continue;
				 }

				Object adVal;
				try {
					adVal = field.get(this);
					Object adValToUpdate = field.get(e);
					// Null-safe comparison: a field counts as changed when exactly one side is
					// null or the values are not equal, e.g. a null category replaced by a set
					// one.
					if (adVal == null ? adValToUpdate != null : !adVal.equals(adValToUpdate)) {
						field.set(this, adValToUpdate);
						changed = true;
					}
				} catch (IllegalAccessException | IllegalArgumentException ex) {
					// A failing field is logged and skipped, and the loop goes on with the
					// remaining fields.
					ex.printStackTrace();
				}
			}
		}
		return changed;
	}
}
