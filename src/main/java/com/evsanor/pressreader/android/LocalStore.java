/*
 * The store switches a ViewSwitcher between two panes. Child 0 lists countries, languages,
 * categories or recent items for the current mode. Child 1 lists titles, or one title's
 * supplements. handleIntent binds this activity to the active service's catalogue and then applies
 * the intent's extras; it runs on create and on each new intent. The fields mMode, mSort,
 * mFavorites, mNewspapersAdapter and mBackTitle decide how lists are built, what the back button
 * says and where goBack returns. The three toolbars are shown and hidden along with the panes, and
 * an open filter toolbar keeps the other two hidden.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.PageController.LocalStoreParams;
import com.evsanor.pressreader.android.adapters.CategoriesListAdapter;
import com.evsanor.pressreader.android.adapters.CountriesListAdapter;
import com.evsanor.pressreader.android.adapters.LanguagesListAdapter;
import com.evsanor.pressreader.android.adapters.NewspapersListAdapter;
import com.evsanor.pressreader.android.adapters.RecentItemsListAdapter;
import com.evsanor.pressreader.android.adapters.TitleWithSupplementsAdapter;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogBase;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.RecentItem;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.utils.NewspaperUtils;
import com.evsanor.pressreader.android.view.rss.RssTopView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The store: the active service's catalogue by country, language or category, its favourites and
 * a title filter. Choosing a title opens NewOrder for it, or first its supplements.
 */
public class LocalStore extends BaseActivity implements CatalogBase.OnCatalogLoadedListener {

	/**
	 * mModes keeps these in the enum's order, so the choice button cycles through them in this
	 * order, skipping any the configuration leaves out.
	 */
	public enum LocalStoreCategoryMode {
		CountryList, LanguageList, CategoryList, RecentList
	}

	/**
	 * Every adapter built here gets this one loader; onDestroy shuts it down.
	 */
	private final ImageLoaderManager mImageLoader = new ImageLoaderManager();
	/**
	 * Filled once in onCreate; it always starts with CountryList and ends with RecentList.
	 */
	private final List<LocalStoreCategoryMode> mModes = new ArrayList<LocalStoreCategoryMode>();
	/**
	 * Besides choosing the category adapter, the mode is passed to every titles adapter and picks
	 * the back button label.
	 */
	private LocalStoreCategoryMode mMode = LocalStoreCategoryMode.CountryList;
	/**
	 * Kept across lists so each new titles adapter starts in the last chosen order; only the sort
	 * buttons change it.
	 */
	private NewspapersListAdapter.eSort mSort = NewspapersListAdapter.eSort.Title;
	/**
	 * Replaced on each handleIntent. While it is null, the category, search, title and favourites
	 * paths and the filter watcher do nothing.
	 */
	private Catalog mCatalog;
	private ViewSwitcher mSwitcher;
	private AbsListView mCategories;
	private AbsListView mNewspapers;
	private AbsListView mSupplements;
	private View mCategoriesLoading;
	private View mCategoriesToolbar;
	private View mNewspapersToolbar;
	private View mFilterToolbar;
	private EditText mFilter;
	private Button mBackButton;
	/**
	 * Null until a titles list is built, and reset when a title is chosen straight from the
	 * category pane. goBack then returns to the categories instead of a titles list.
	 */
	private NewspapersListAdapter mNewspapersAdapter;
	/**
	 * showNewspapers clears this, and showFavorites sets it after that call, so it is true only
	 * while the favourites list is shown.
	 */
	private boolean mFavorites;
	/**
	 * When non-null, this caller-given label replaces the mode-based back label.
	 */
	private String mBackTitle;

	/**
	 * Receives messages from the RSS header view that onCreate puts above the category list.
	 */
	private final Handler mRssHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 carries the chosen news item.
			if (msg.what == 1) {
				// The message object is taken as a string and handed to getRssDescription to build
				// the next screen.
				startActivity(GApp.sInstance.getPageController().getRssDescription((String) msg.obj));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localstore_noparent);
		ViewStub stub = (ViewStub) findViewById(R.id.view_stub);
		stub.setLayoutResource(GlobalConfiguration.GRID_VIEW_SUPPORT ? R.layout.local_store_grid : R.layout.local_store_list);
		// The stub is replaced by the grid or list layout before the lookups below, so views from
		// that layout can be found.
		stub.inflate();

		mSwitcher = (ViewSwitcher) findViewById(R.id.localstore_switcher);
		// AbsListView lets the same code drive either a ListView or a GridView, whichever layout
		// was inflated.
		mCategories = (AbsListView) findViewById(R.id.localstore_categories);
		mNewspapers = (AbsListView) findViewById(R.id.localstore_newspapers);
		mSupplements = (AbsListView) findViewById(R.id.localstore_newspaper_supplements);
		mCategoriesLoading = findViewById(R.id.localstore_categories_loading);
		mCategoriesToolbar = findViewById(R.id.localstore_categories_toolbar);
		mNewspapersToolbar = findViewById(R.id.localstore_newspapers_toolbar);
		mFilterToolbar = findViewById(R.id.localstore_filter_toolbar);
		mFilter = (EditText) findViewById(R.id.localfiltertb_title_filter);
		mBackButton = (Button) findViewById(R.id.localstoretb_back);

		AppConfigurationBase config = GApp.sInstance.getAppConfiguration();
		// The order of the adds is the cycle of the choice button. For example, with languages off
		// and categories on, it goes Country, Category, Recent, then back to Country.
		mModes.add(LocalStoreCategoryMode.CountryList);
		if (config.isShowLanguageInStore()) {
			mModes.add(LocalStoreCategoryMode.LanguageList);
		}
		if (config.isShowCategoriesInStore()) {
			mModes.add(LocalStoreCategoryMode.CategoryList);
		}
		mModes.add(LocalStoreCategoryMode.RecentList);
		findViewById(R.id.localstore_se_favorites).setVisibility(config.isShowFavorites() ? View.VISIBLE : View.GONE);
		int sortButtons = config.isShowLocalStoreButtons() ? View.VISIBLE : View.GONE;
		findViewById(R.id.localstoretb_bytitle_btn).setVisibility(sortButtons);
		findViewById(R.id.localstoretb_byrate_btn).setVisibility(sortButtons);
		findViewById(R.id.localstoretb_bydate_btn).setVisibility(sortButtons);
		// The grid layout gets no RSS header. The header is added as not selectable, and the click
		// listener uses getItemAtPosition, which accounts for the header's row.
		if (config.isRssSupport() && mCategories instanceof ListView) {
			((ListView) mCategories).addHeaderView(new RssTopView(this, mRssHandler), null, false);
		}

		setListeners();
		// Runs after the views and listeners are set up because it drives them directly.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see this intent. handleIntent then rebinds the
		// catalogue and resets the panes.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Clears the catalogue's listener so it stops calling back into this activity.
		if (mCatalog != null) {
			mCatalog.removeOnCatalogLoadedListener();
		}
		mImageLoader.shutdownNow();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open filter first, then leaves the titles pane, and only then leaves the
		// screen.
		if (mFilterToolbar.getVisibility() == View.VISIBLE) {
			closeFilter();
		} else if (mSwitcher.getDisplayedChild() == 1) {
			goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Extras of PageController.getLocalStore callers: a forced order, a catalogue reload (action 2
	 * or 3, or ACTION_RELOAD_CATALOG), favourites, a category, a search text and a title to open.
	 */
	private void handleIntent(Intent intent) {
		// The order screen opens on top, but the rest of the extras are still applied, so
		// returning from it lands in a prepared store.
		String forcedCid = intent.getStringExtra(LocalStoreParams.EXTRA_ISSUE_CID_FORCE);
		if (forcedCid != null) {
			// The order screen takes the issue date that the forced order was given (EXTRA_DATE).
			startActivity(GApp.sInstance.getPageController().getNewOrder(forcedCid).putExtras(intent));
		}

		int action = intent.getIntExtra(PageController.EXTRA_ACTION, 0);
		// Any one of the three signals forces a reload; otherwise getCatalog is called with false.
		boolean reload = PageController.ACTION_RELOAD_CATALOG.equals(intent.getAction())
				|| action == PageController.EXTRA_ACTION_RELOAD_CATALOG || action == PageController.EXTRA_ACTION_RELOAD_CATALOG_BIND;
		if (mCatalog != null) {
			// The old catalogue's listener is cleared before a new catalogue is fetched, so
			// callbacks come only from the current one.
			mCatalog.removeOnCatalogLoadedListener();
		}
		mCatalog = Catalog.getCatalog(Service.getActive(), reload);
		if (mCatalog != null) {
			mCatalog.setOnCatalogLoadedListener(this);
		}

		mBackTitle = intent.getStringExtra(LocalStoreParams.EXTRA_BACK_TITLE);
		// Each intent first resets to the category pane, so an intent with none of the extras
		// below shows the categories.
		showCategories();

		String category = intent.getStringExtra(LocalStoreParams.EXTRA_SELECT_CATEGORY);
		String searchText = intent.getStringExtra(LocalStoreParams.EXTRA_SEARCH_TEXT);
		String cid = intent.getStringExtra(LocalStoreParams.EXTRA_ISSUE_CID);
		// Favourites win over a category, and a category wins over search text. A title cid is
		// applied afterwards on top of whichever list was shown.
		if (intent.getBooleanExtra(LocalStoreParams.EXTRA_FAVOURITES, false)) {
			showFavorites();
		} else if (category != null && mCatalog != null) {
			Category c = Category.getCategory(Service.getActive().getId(), category);
			// A category name unknown to the active service leaves the category pane showing.
			if (c != null) {
				showNewspapers(c.getNewspapers(), c.getDisplayName());
			}
		} else if (!TextUtils.isEmpty(searchText) && mCatalog != null) {
			showFiltered(searchText);
		}
		if (cid != null && mCatalog != null) {
			Newspaper n = Newspaper.getNewspaper(Service.getActive().getId(), cid);
			if (n != null) {
				openTitle(n);
			}
		}
	}

	private void setListeners() {
		View.OnClickListener clicks = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.localstoretb_mylib:
				case R.id.localstoretb_mylib_npv:
					startActivity(GApp.sInstance.getPageController().getMyLibrary());
					break;
				case R.id.localstoretb_settings:
					startActivity(GApp.sInstance.getPageController().getSettings());
					break;
				case R.id.localstoretb_choice_btn:
					// Cycles to the next mode with wrap-around. For example, with modes [Country,
					// Language, Recent] in Recent (index 2), (2 + 1) % 3 = 0 gives Country.
					mMode = mModes.get((mModes.indexOf(mMode) + 1) % mModes.size());
					showCategories();
					break;
				case R.id.localstoretb_search_btn:
				case R.id.localstoretb_search_news_btn:
					openFilter();
					break;
				case R.id.localfiltertb_cancel:
					closeFilter();
					break;
				case R.id.localstoretb_back:
					goBack();
					break;
				case R.id.localstore_se_favorites:
					showFavorites();
					break;
				case R.id.localstoretb_bytitle_btn:
					sort(NewspapersListAdapter.eSort.Title);
					break;
				case R.id.localstoretb_byrate_btn:
					sort(NewspapersListAdapter.eSort.Rate);
					break;
				case R.id.localstoretb_bydate_btn:
					sort(NewspapersListAdapter.eSort.Date);
					break;
				}
			}
		};
		for (int id : new int[] { R.id.localstoretb_mylib, R.id.localstoretb_mylib_npv, R.id.localstoretb_settings, R.id.localstoretb_choice_btn,
				R.id.localstoretb_search_btn, R.id.localstoretb_search_news_btn, R.id.localfiltertb_cancel, R.id.localstoretb_back,
				R.id.localstore_se_favorites, R.id.localstoretb_bytitle_btn, R.id.localstoretb_byrate_btn, R.id.localstoretb_bydate_btn }) {
			// Each id must exist in the inflated layouts, because the result of findViewById is
			// used without a null check.
			findViewById(id).setOnClickListener(clicks);
		}

		mCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items may be catalogue entries or titles; a Newspaper item here comes from the
				// recent list.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof Country) {
					showNewspapers(((Country) item).getNewspapers(), ((Country) item).getName());
				} else if (item instanceof Language) {
					showNewspapers(mCatalog.getNewspapersByLanguage(((Language) item).getIsoName()), ((Language) item).getName());
				} else if (item instanceof Category) {
					showNewspapers(((Category) item).getNewspapers(), ((Category) item).getDisplayName());
				} else if (item instanceof Newspaper) {
					// No titles list lies behind this title, so the back label uses the mode and
					// goBack returns to the categories.
					mNewspapersAdapter = null;
					openTitle((Newspaper) item);
				}
			}
		});
		AdapterView.OnItemClickListener titleClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Newspaper n = (Newspaper) parent.getItemAtPosition(position);
				if (n != null) {
					// A supplement row goes straight to its order. A row in the titles list goes
					// through openTitle, which may show its supplements first.
					if (parent == mSupplements) {
						startActivity(GApp.sInstance.getPageController().getNewOrder(n.getCid()));
					} else {
						openTitle(n);
					}
				}
			}
		};
		mNewspapers.setOnItemClickListener(titleClick);
		mSupplements.setOnItemClickListener(titleClick);

		mFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each change rebuilds the filtered list. Blank or all-space text leaves the
				// current list alone, including when closeFilter clears the field.
				String text = s.toString().trim();
				if (text.length() > 0 && mCatalog != null) {
					showFiltered(text);
					// showNewspapers has just shown the titles toolbar; hiding it again leaves the
					// filter toolbar alone on screen.
					mNewspapersToolbar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Lists the countries, languages or categories of the current mode.
	 */
	private void showCategories() {
		mFavorites = false;
		switch (mMode) {
		case LanguageList:
			mCategories.setAdapter(new LanguagesListAdapter(this));
			break;
		case CategoryList:
			// The category and recent adapters need an active service; without one the list is
			// emptied.
			mCategories.setAdapter(Service.getActive() == null ? null : new CategoriesListAdapter());
			break;
		case RecentList:
			mCategories.setAdapter(Service.getActive() == null ? null : new RecentItemsListAdapter(this, mImageLoader, new ArrayList<Newspaper>(),
					new ArrayList<RecentItem>(), RecentItem.loadItemsList()));
			break;
		default:
			mCategories.setAdapter(new CountriesListAdapter(this, mImageLoader));
			break;
		}
		// The button names the mode it switches to. For example, in CountryList with modes
		// [Country, Category, Recent], it reads R.string.categories.
		LocalStoreCategoryMode next = mModes.get((mModes.indexOf(mMode) + 1) % mModes.size());
		((TextView) findViewById(R.id.localstoretb_choice_btn)).setText(next == LocalStoreCategoryMode.CountryList ? R.string.btn_by_country
				: next == LocalStoreCategoryMode.LanguageList ? R.string.btn_by_language
				: next == LocalStoreCategoryMode.CategoryList ? R.string.categories : R.string.btn_back_recent);
		// The spinner shows only while the catalogue is updating and has nothing yet; a catalogue
		// with older content is shown during the update.
		mCategoriesLoading.setVisibility(mCatalog != null && mCatalog.isUpdating() && mCatalog.isEmpty() ? View.VISIBLE : View.GONE);
		mSwitcher.setDisplayedChild(0);
		// While the filter toolbar is open, the categories toolbar stays hidden.
		mCategoriesToolbar.setVisibility(mFilterToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		mNewspapersToolbar.setVisibility(View.GONE);
	}

	private void showFavorites() {
		if (mCatalog != null) {
			showNewspapers(Newspaper.getFavoriteNewspapers(Service.getActive().getId()), getString(R.string.my_favorites));
			mFavorites = true;
		}
	}

	/**
	 * With supplements shown in the store, a title's supplements are reached through the title, so
	 * only main titles are listed.
	 */
	private void showNewspapers(List<Newspaper> newspapers, String title) {
		mFavorites = false;
		if (GApp.sInstance.getAppConfiguration().isShowSupplementsInStore()) {
			// Supplements are reached through their main title (see openTitle), so they are
			// dropped from flat lists here.
			newspapers = NewspaperUtils.getMainTitles(newspapers);
		}
		mNewspapersAdapter = new NewspapersListAdapter(this, mImageLoader, mSort, newspapers);
		// The adapter gets the current mode, the same value openTitle passes to the supplements
		// adapter.
		mNewspapersAdapter.setCurrentCategory(mMode);
		mNewspapers.setAdapter(mNewspapersAdapter);
		mNewspapers.setVisibility(View.VISIBLE);
		mSupplements.setVisibility(View.GONE);
		((TextView) findViewById(R.id.localstoretb_title2)).setText(title);
		mBackButton.setText(mBackTitle != null ? mBackTitle : getString(backTitle()));
		mSwitcher.setDisplayedChild(1);
		mCategoriesToolbar.setVisibility(View.GONE);
		mNewspapersToolbar.setVisibility(View.VISIBLE);
	}

	private void showFiltered(String text) {
		// An empty result still switches to an empty titles pane, after the toast, with the search
		// text as its heading.
		List<Newspaper> found = Newspaper.getFilteredByTitle(Service.getActive().getId(), text);
		if (found.isEmpty()) {
			Toast.makeText(this, R.string.local_store_nothing_found, Toast.LENGTH_SHORT).show();
		}
		showNewspapers(found, text);
	}

	private void openTitle(Newspaper n) {
		// The supplements pane is used only when the configuration enables it and the title has
		// supplements; any other title goes straight to its order screen.
		if (GApp.sInstance.getAppConfiguration().isShowSupplementsInStore() && n.hasSupplements()) {
			TitleWithSupplementsAdapter adapter = new TitleWithSupplementsAdapter(this, mImageLoader, mSort, n);
			adapter.setCurrentCategory(mMode);
			mSupplements.setAdapter(adapter);
			mSupplements.setVisibility(View.VISIBLE);
			mNewspapers.setVisibility(View.GONE);
			// The label is chosen in this order: favourites if the title came from favourites, the
			// mode label when no titles list is behind it, and a plain back otherwise.
			mBackButton.setText(mFavorites ? R.string.btn_back_favorites : mNewspapersAdapter == null ? backTitle() : R.string.btn_back);
			((TextView) findViewById(R.id.localstoretb_title2)).setText(n.getTitle());
			mSwitcher.setDisplayedChild(1);
			mCategoriesToolbar.setVisibility(View.GONE);
			// Hiding the filter toolbar here means Back from the supplements goes through goBack
			// rather than closeFilter.
			mFilterToolbar.setVisibility(View.GONE);
			mNewspapersToolbar.setVisibility(View.VISIBLE);
		} else {
			startActivity(GApp.sInstance.getPageController().getNewOrder(n.getCid()));
		}
	}

	/**
	 * The listen button of a row (android:onClick in the row layouts); the adapters tag it with
	 * its title and show it only when the title has a latest issue.
	 */
	public void onRadioListenClicked(View v) {
		Newspaper n = (Newspaper) v.getTag();
		// The date is formatted as eight digits, year, month and day, with Locale.US so the digits
		// are not localized.
		startActivity(GApp.sInstance.getPageController().getRadio(n.getTitle(), n.getCid(),
				new SimpleDateFormat("yyyyMMdd", Locale.US).format(n.latestIssueDate)));
	}

	private int backTitle() {
		switch (mMode) {
		case LanguageList:
			return R.string.btn_back_languages;
		case CategoryList:
			return R.string.categories;
		case RecentList:
			return R.string.btn_back_recent;
		default:
			return R.string.btn_back_countries;
		}
	}

	private void goBack() {
		// The titles list is restored only if one was built; otherwise back from supplements, or
		// from titles, shows the categories.
		if (mSupplements.getVisibility() == View.VISIBLE && mNewspapersAdapter != null) {
			mSupplements.setVisibility(View.GONE);
			mNewspapers.setVisibility(View.VISIBLE);
			mBackButton.setText(mBackTitle != null ? mBackTitle : getString(backTitle()));
		} else {
			showCategories();
		}
	}

	private void sort(NewspapersListAdapter.eSort sort) {
		// The sort is stored even when no list is shown, so the next titles list uses it.
		mSort = sort;
		if (mNewspapersAdapter != null) {
			mNewspapersAdapter.sort(sort);
		}
	}

	private void openFilter() {
		mFilterToolbar.setVisibility(View.VISIBLE);
		mCategoriesToolbar.setVisibility(View.GONE);
		mNewspapersToolbar.setVisibility(View.GONE);
		// Focus goes to the filter field; typing there drives the TextWatcher set up in
		// setListeners.
		mFilter.requestFocus();
	}

	private void closeFilter() {
		// The field is cleared first, and the watcher ignores empty text. The toolbar is hidden
		// before showCategories, because that call checks the filter toolbar's visibility to
		// decide whether to show the categories toolbar.
		mFilter.setText("");
		mFilterToolbar.setVisibility(View.GONE);
		showCategories();
	}

	@Override
	public void onCatalogLoaded() {
		// Only the category pane is rebuilt, so a titles or supplements pane the user is in stays
		// put.
		if (mSwitcher.getDisplayedChild() == 0) {
			showCategories();
		}
	}

	@Override
	public void onLatestDatesLoaded(HashMap<String, Newspaper> data) {
		if (mNewspapersAdapter != null && data != null) {
			// New latest dates are merged into the titles list on screen; there is nothing to
			// update while no titles adapter exists.
			mNewspapersAdapter.updateDates(data);
		}
	}
}
