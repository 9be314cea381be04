/*
 * Shows one offer's details and lets the user act on it: add it to or remove it from the shopping
 * list, mark it as a favourite, open its market on a map or a details page, or run a price-check
 * search for the same product. onCreateView reads the offer, result type and price-check flag from
 * the bundle built by createArguments. onResume then sets the title from the result type and calls
 * bindOffer, which fills the views and attaches the click listeners. Price-check searches pass
 * this fragment as the listener, so results come back through onResult and onQuery. Viewed offer
 * ids are collected in a ProductHistory that is loaded on view creation and saved on pause.
 */
package selrilix.android.sparpionierbase.offer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.map.MapFragmentBase;
import selrilix.android.sparpionierbase.market.MarketDetailFragment;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.OfferDetail;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.module.NavigationHelper;
import selrilix.android.sparpionierbase.module.SearchHandler;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment to show offer details.
 */
public abstract class OfferDetailFragment extends BaseFragment implements SearchHandler.ResultListener
{

	/**
	 * Set in onCreateView, either from the "offerDetail" argument or, when a "Tutorial" key is
	 * present, from tutorial JSON. The menu handler and showSearchResults read it without a null
	 * check.
	 */
	protected OfferDetail offer = null;
	/**
	 * Collects the ids of viewed offers. It is loaded in onCreateView before any bindOffer call
	 * adds to it, and saved in onPause.
	 */
	private ProductHistory tracker2 = new ProductHistory();
	/**
	 * Comes from the "priceCheck" argument; getBoolean gives false when the key is absent. It
	 * decides both the bottom button's label and whether onResult does anything.
	 */
	private boolean priceCheck;
	/**
	 * Null when the argument is missing or names no constant; onResume then falls back to the
	 * generic title.
	 */
	private SearchResult.SearchResultOffer.ResultType selectedResultType;
	private NestedScrollView scrollView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// tracker2.load runs even when the view is not inflated. In that case the method returns
		// early, and offer and the other fields keep their defaults.
		super.createViewWithTitleRes(inflater, container, savedInstanceState, 0, R.layout.fragment_offerdetail, R.string.label_offerdetail);
		tracker2.load();

		if(!isViewInflated())
			return rootView;

		// Only the presence of the "Tutorial" key counts, not its value; it selects the tutorial
		// offer over the serialized one.
		if(!getArguments().containsKey("Tutorial"))
		{
			offer = (OfferDetail) getArguments().getSerializable("offerDetail");

		}
		else
			offer = createTutorialOffer();

		// This dereferences offer, so outside tutorial mode the arguments must carry an
		// "offerDetail" entry.
		getPageNames().add(offer.getRefId());
		bindAdView(R.id.adDisplay);

		scrollView = (NestedScrollView) rootView.findViewById(R.id.offerdetail_scrollview);

		try
		{
			// valueOf throws NullPointerException when "resultType" is absent, which
			// createArguments causes for a null type, and IllegalArgumentException for an unknown
			// name. Both cases end with null.
			selectedResultType = SearchResult.SearchResultOffer.ResultType.valueOf(getArguments().getString("resultType"));
		}
		catch (NullPointerException e)
		{
			selectedResultType = null;
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			selectedResultType = null;
		}

		priceCheck = getArguments().getBoolean("priceCheck");

		return rootView;
	}

	private OfferDetail createTutorialOffer()
	{
		// Gson maps the JSON string resource onto an OfferDetail instance.
		return new Gson().fromJson(getString(R.string.tutorial_data_offerdetail), OfferDetail.class);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Each resume starts at the top of the details, even when returning from another page.
		scrollView.scrollTo(0, 0);

		// The array needs at least three entries: index 0 for RT_BestResultNear, 1 for
		// RT_BestResultNext and 2 for any other result type.
		String[] titles = getResources().getStringArray(R.array.activity_offerdetail_title);
		if(selectedResultType == null)
			activity.setTitle(getString(R.string.label_offerdetail));
		else if(selectedResultType.equals(SearchResult.SearchResultOffer.ResultType.RT_BestResultNear))
			activity.setTitle(titles[0]);
		else if(selectedResultType.equals(SearchResult.SearchResultOffer.ResultType.RT_BestResultNext))
			activity.setTitle(titles[1]);
		else
			activity.setTitle(titles[2]);

		// Rebinding on each resume refreshes the shopping-list and favourite button states, which
		// may have changed on another page.
		bindOffer();
	}


	@Override
	public void onPause()
	{
		// History is saved first. The shopping list is pushed to the cloud only when sync is
		// enabled, and both happen before super.onPause.
		tracker2.save();

		if(AppUtils.isSlSyncChecked())
		{
			ShoppingListStore.getInstance().syncShoppingListToCloud();
		}

		super.onPause();
	}


	/**
	 * Shows the data for this screen.
	 */
	public void bindOffer()
	{

		// references to ui elements
		final TextView articeltextText = (TextView) rootView.findViewById(R.id.PD_articeltext_textView);
		final ImageView articeltextImage = (ImageView) rootView.findViewById(R.id.PD_articeltext_info_imageView);

		final TextView priceText = (TextView) rootView.findViewById(R.id.PD_price_textView);
		final TextView basePriceText = (TextView) rootView.findViewById(R.id.PD_price_basePrice);
		final TextView price2Text = (TextView) rootView.findViewById(R.id.PD_price2_textView);
		final ImageView priceImage = (ImageView) rootView.findViewById(R.id.PD_price_info_imageView);

		final ImageView marketImage = (ImageView) rootView.findViewById(R.id.PD_market_imageView);
		final TextView marketText1 = (TextView) rootView.findViewById(R.id.PD_market_textView_name);
		final TextView marketText2 = (TextView) rootView.findViewById(R.id.PD_market_textView_address);
		final ImageView marketImage2 = (ImageView) rootView.findViewById(R.id.PD_market_info_imageView);

		final ImageView dateImage = (ImageView) rootView.findViewById(R.id.PD_date_imageView);
		final TextView dateText1 = (TextView) rootView.findViewById(R.id.PD_date_textView);
		final ImageView dateImage2 = (ImageView) rootView.findViewById(R.id.PD_date_info_imageView);
		final TextView dateText2 = (TextView) rootView.findViewById(R.id.PD_date2_textView);

		final ImageView emotionImage = (ImageView) rootView.findViewById(R.id.PD_emotion_imageView);
		final ImageView shoppingListButton = (ImageView) rootView.findViewById(R.id.shoppingListButton);
		final ImageView favouriteButton = (ImageView) rootView.findViewById(R.id.favouriteButton);

		final TextView moreOffersOrPriceCheck = (TextView) rootView.findViewById(R.id.moreOfferOrPriceCheckButton);

		// fill the views' content
		final OfferDetail fo;
		// The placeholder has empty strings, zeros and 1 for the seventh value, so the view code
		// below can call getters without null checks on the offer.
		if(offer == null)
			fo = new OfferDetail("", "", "", "", "", "", 1d, "", 0d, 0d, "", "", "", "", "", "", 0d);
		else
			fo = offer;
		// Every bindOffer call records the offer again, and bindOffer runs on each resume.
		tracker2.addItem(fo.getOfferSecId());
		// A separate final reference that the local listener classes below capture.
		final OfferDetail finalOffer = fo;

		articeltextText.setText(fo.getItemText1());
		priceText.setText(fo.getPrice().trim());
		// A base price value X is shown as "(X)".
		basePriceText.setText("(" + fo.getBasePrice() + ")");
		price2Text.setText(fo.getItemText2().trim());

		// The test uses the untrimmed text, so a value of only spaces keeps the view visible and
		// showing an empty string after the trim above.
		if(fo.getItemText2().equals(""))
			price2Text.setVisibility(View.GONE);
		else
			price2Text.setVisibility(View.VISIBLE);

		marketText1.setText(fo.getMarketName());
		marketText2.setText(fo.getLocation());
		dateText1.setText(fo.getDate());

		// On Sundays, show the second date line in upper case with its first 8 characters in red
		if(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
		{
			// The text comes from the view itself, not from the offer. It is upper-cased with
			// German rules, and characters 0 to 7 (end index 8 is exclusive) are coloured red.
			String changedTitle = dateText2.getText().toString().toUpperCase(Locale.GERMAN);
			SpannableString spannable = new SpannableString(changedTitle);
			spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, 8, 0);
			dateText2.setText(spannable);
			dateText2.setVisibility(View.VISIBLE);
		}
		else
			dateText2.setVisibility(View.GONE);

		// The default label, which is replaced further down when priceCheck is true.
		moreOffersOrPriceCheck.setText(getString(R.string.activity_offerdetail_moreoffers));

		// show the offer emotion
		if(fo.getRatingLevel() == null)
			emotionImage.setImageDrawable(null);
		else
			emotionImage.setImageResource(AppUtils.getNavigator().getEmotionIcon(fo.getRatingLevel()));

		// update the ui state for shopping list and favourites
		if(ShoppingListStore.getInstance().containsOffer(fo.getOfferSecId()))
		{
			// Each button's state pairs an icon with a background: delete icon with inverted
			// background when the offer is listed, add icon with normal background otherwise. The
			// shopping list matches on the offer's sec id, favourites below on its ref id.
			shoppingListButton.setImageResource(R.drawable.basket_loeschen);
			shoppingListButton.setBackgroundResource(R.drawable.button_with_padding_invert);
		}
		else
		{
			shoppingListButton.setImageResource(R.drawable.basket_hinzufuegen);
			shoppingListButton.setBackgroundResource(R.drawable.button_with_padding);
		}

		if(ShoppingListStore.getInstance().containsFavourite(fo.getRefId()))
		{
			favouriteButton.setImageResource(R.drawable.herz_loeschen);
			favouriteButton.setBackgroundResource(R.drawable.button_with_padding_invert);
		}
		else
		{
			favouriteButton.setImageResource(R.drawable.herz_hinzufuegen);
			favouriteButton.setBackgroundResource(R.drawable.button_with_padding);
		}

		/**
		 * Opens the offer info dialog
		 **/
		class showOfferDialog implements OnClickListener
		{

			@Override
			public void onClick(final View v)
			{
				DialogManager.showOfferDialog();
			}
		}

		/**
		 * Callback to change the shoppinglist icon back when the dialog is cancelled
		 */
		class CaLBack implements BaseDialog.CancelCallback
		{

			/**
			 * Resets the shopping list button image and background
			 * 
			 * @param act
			 *            The activity of the dialog
			 */
			@Override
			public void onCancelled(final Activity act)
			{
				// Undoes the removal-state icon that addToShoppingListAction sets before it opens
				// the item dialog.
				shoppingListButton.setImageResource(R.drawable.basket_hinzufuegen);
				shoppingListButton.setBackgroundResource(R.drawable.button_with_padding);
			}
		}

		/**
		 * Adds the offer to or removes it from the shopping list
		 */
		class addToShoppingListAction implements OnClickListener
		{

			@Override
			public void onClick(final View v)
			{
				// When the offer is not listed and the limit is not reached, the button switches
				// to its removal state before the item dialog opens. This handler does not add the
				// offer itself; it hands finalOffer and a CaLBack to the dialog. When the offer is
				// already listed, it is removed at once.
				if(!ShoppingListStore.getInstance().containsOffer(finalOffer.getOfferSecId()))
				{
					if(ShoppingListStore.getInstance().isOfferLimitReached())
					{
						showOfferLimitToast();
					}
					else
					{
						shoppingListButton.setImageResource(R.drawable.basket_loeschen);
						DialogManager.showShoppingItemDialog(finalOffer, new CaLBack());
						shoppingListButton.setBackgroundResource(R.drawable.button_with_padding_invert);
					}
				}
				else
				{
					shoppingListButton.setImageResource(R.drawable.basket_hinzufuegen);
					shoppingListButton.setBackgroundResource(R.drawable.button_with_padding);
					ShoppingListStore.getInstance().removeOffer(finalOffer.getOfferSecId());
				}
			}

		}

		/**
		 * Toggles the favourite state for the offer
		 */
		class toggleFavourite implements OnClickListener
		{

			@Override
			public void onClick(final View v)
			{
				// The qualified call is needed because the local class toggleFavourite shadows the
				// fragment's method name.
				OfferDetailFragment.this.toggleFavourite(finalOffer, favouriteButton);
			}
		}

		/**
		 * Shows the status dialog
		 */
		class introOfferHandler implements OnClickListener
		{

			@Override
			public void onClick(final View v)
			{
				DialogManager.showStatusDialog(false);
			}
		}

		/**
		 * Shows the market of the offer on the map
		 */
		class selectMarket implements OnClickListener
		{

			@Override
			public void onClick(final View v)
			{
				// The map is built from the offer's coordinates and market sec id, then shown
				// through the tracker.
				MapFragmentBase mapView = AppUtils.getPageGroup().createMapFragment(finalOffer.getLatitude(),
						finalOffer.getLongitude(), finalOffer.getMarketSecId());
				tracker.showPage(mapView, false);
			}
		}

		/**
		 * Shows the menu dialog
		 */
		class marketMenuHandler implements OnClickListener
		{

			@Override
			public void onClick(final View v)
			{
				DialogManager.showMenuDialog();
			}
		}

		/**
		 * Shows the about dialog
		 **/
		class aboutHandler implements OnClickListener
		{

			@Override
			public void onClick(final View v)
			{
				DialogManager.showAboutDialog();
			}
		}

		// The item text and its info icon share the offer dialog, the emotion and price icons open
		// the status dialog, and the market image and address open the map.
		articeltextText.setOnClickListener(new showOfferDialog());
		articeltextImage.setOnClickListener(new showOfferDialog());

		emotionImage.setOnClickListener(new introOfferHandler());
		priceImage.setOnClickListener(new introOfferHandler());

		marketImage.setOnClickListener(new selectMarket());
		marketText2.setOnClickListener(new selectMarket());

		marketImage2.setOnClickListener(new marketMenuHandler());

		dateImage.setOnClickListener(new aboutHandler());
		dateImage2.setOnClickListener(new aboutHandler());

		shoppingListButton.setOnClickListener(new addToShoppingListAction());
		favouriteButton.setOnClickListener(new toggleFavourite());

		/**
		 * Listener to handle the more offers / pricecheck button
		 */
		class moreOffersOrPriceCheck implements OnClickListener
		{

			@Override
			public void onClick(final View v)
			{
				if(priceCheck)
				{
					// extract the short name of the product
					String productName = finalOffer.getItemText1();
					// The short name is the text before the first "(", trimmed. For example, "Milk
					// (1 l)" becomes "Milk", while a name without "(" is used whole.
					String[] name = productName.split("\\(");
					productName = name[0].trim();
					// start the price check search, results arrive in onResult
					AppUtils.getNavigator().getPageManager()
							.searchWithListener(ListingType.SonstwoGuenstiger, productName, finalOffer.getOfferSecId(), OfferDetailFragment.this);
				}
				else
				{
					// navigate to marketDetail
					MarketDetailFragment marketDetails = AppUtils.getPageGroup().createMarketDetailFragment(finalOffer.getMarketSecId());
					// Outside price-check mode, the button opens the offer's market details page.
					tracker.showPage(marketDetails, false);
				}
			}
		}

		// In price-check mode the button gets the price-check label and a magnifier drawable on
		// its left side.
		if(priceCheck)
		{
			moreOffersOrPriceCheck.setText(R.string.activity_offerdetail_pricecheck);
			moreOffersOrPriceCheck.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neuesuche_lupe, 0, 0, 0);
		}

		// The listener checks priceCheck at click time, not when it is attached.
		moreOffersOrPriceCheck.setOnClickListener(new moreOffersOrPriceCheck());

	}


	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.actionbar_overflowmenu_offerdetail, menu);

		// In tutorial mode the overflow items are shown as action items.
		if(hasTutorialArg())
			showMenuItemsAsAction();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if(item.getItemId() == R.id.menu_reportOfferError)
		{
			// Unlike bindOffer, this has no placeholder for a null offer.
			String fujsIds = "MarketId:" + offer.getMarketSecId() + ", OfferId:" + offer.getOfferSecId();

			// The id string, for example "MarketId:12, OfferId:34", goes to the feedback dialog
			// together with the title and type arrays.
			DialogManager.showFeedbackDialog(R.string.errorReportOfferTitle, R.array.errorReportOfferType, R.array.errorReportOfferInfo, fujsIds);

		}
		else if(item.getItemId() == R.id.menu_navigate_to_market)
		{
			NavigationHelper.openNavigation(this, offer.getLatitude(), offer.getLongitude(), offer.getLocation());
		}
		else if(item.getItemId() == R.id.menu_sparbilanz)
		{
			openSparBilanz();
		}
		else
			return super.onOptionsItemSelected(item);

		// The three handled items consume the event; every other item goes to the superclass.
		return true;
	}

	abstract protected void openSparBilanz();

	/**
	 * Builds the bundle that onCreateView reads. The result type is stored by enum name and left
	 * out when null, which makes onCreateView's valueOf fall back to null.
	 */
	protected static Bundle createArguments(final boolean isPriceCheck, final OfferDetail offerDetail, final SearchResult.SearchResultOffer.ResultType resultType)
	{
		Bundle args = new Bundle();
		args.putBoolean("priceCheck", isPriceCheck);
		args.putSerializable("offerDetail", offerDetail);
		if(resultType != null)
			args.putString("resultType", resultType.toString());

		return args;
	}

	/**
	 * Adds/removes favourite to the shopping list
	 * 
	 * @param offer
	 *            The offer to add as favourite
	 * @param imageView
	 *            The imageview to update depending on the state of addition
	 */
	private void toggleFavourite(final OfferDetail offer, final ImageView imageView)
	{

		// addFromProduct returning false leaves the icon unchanged and shows the limit toast. On
		// removal the icon is reset before the store is updated.
		if(!ShoppingListStore.getInstance().containsFavourite(offer.getRefId()))
		{
			if(ShoppingListStore.getInstance().addFromProduct(offer))
			{
				imageView.setBackgroundResource(R.drawable.button_with_padding_invert);
				imageView.setImageResource(R.drawable.herz_loeschen);
			}
			else
				showFavouriteLimitToast();
		}
		else
		{
			imageView.setImageResource(R.drawable.herz_hinzufuegen);
			imageView.setBackgroundResource(R.drawable.button_with_padding);

			ShoppingListStore.getInstance().removeFavourite(offer.getRefId());
		}
	}

	/**
	 * Displays a message when the maximum number of favourites is reached
	 */
	protected void showFavouriteLimitToast()
	{
		// String.format fills the max-entries message with the favourites count string, shown as a
		// long toast. The offer-limit toast below is short.
		Toast.makeText(activity, String.format(getString(R.string.activity_shoppinglist_maxentries), getString(R.string.activity_shoppinglist_number_favourites)), Toast.LENGTH_LONG).show();
	}


	/**
	 * Shows a message when the offer limit is reached.
	 */
	protected void showOfferLimitToast()
	{
		Toast.makeText(activity, String.format(getString(R.string.fragment_shoppinglist_maxoffers), getString(R.string.fragment_shoppinglist_number_offers)), Toast.LENGTH_SHORT).show();
	}


	private void showSearchResults(SearchResult result)
	{
		// A null or empty result shows a splash with the offer's item text; otherwise a search
		// result page opens through the tracker.
		if(result == null || result.getItemList().isEmpty())
		{
			DialogManager.showSplash(offer.getItemText1());
		}
		else
		{
			OfferSearchResultFragment searchResult = AppUtils.getPageGroup().createSearchResultFragment(result, true);
			tracker.showPage(searchResult, false);
		}
	}


	@Override
	public void onResult(SearchResult result, boolean onlineSearch)
	{
		// Results are ignored outside price-check mode.
		if(priceCheck)
		{
			showSearchResults(result);
		}

	}


	@Override
	public void onQuery(String query, boolean onlineSearch)
	{
		// A null query shows the empty dialog; any other query is shown as the message under the
		// connection-problem title.
		if(query == null)
			DialogManager.showEmptyDialog();
		else
			DialogManager.showMessage(getString(R.string.verbindungsproblem), query);
	}
}
