/*
 * The screen lists the library catalogue's issues, sorted by title, issue date or order, with
 * download progress, a new label, a listen button and a thumbnail in each row. onResume deletes
 * issues due for auto cleanup, redraws from the catalogue, asks the catalogue to refresh from the
 * server and binds the download service; onPause unbinds it. The download helper's progress and
 * completion callbacks redraw the rows. mItems is the sorted copy that list positions, the context
 * menu and deletions index into, and refresh rebuilds it whenever the catalogue or the sort
 * changes. onCreate also sets up file cleaning, the trial, advertisements and any issue the intent
 * asks to open.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.AccountStatus;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.downloading.DownloadServiceHelper;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.utils.FilesCleaner;
import com.evsanor.pressreader.android.core.utils.TimeUtils;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementPopupItem;
import com.evsanor.pressreader.android.view.AdvertisementPopup;
import com.evsanor.pressreader.android.view.WebViewDialog;
import com.evsanor.pressreader.android.view.WebViewTrialBanner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The start screen: the issues of MyLibraryCatalog with their download state. An issue opens in
 * NewspaperView; the context menu downloads, keeps from auto cleanup or deletes issues.
 */
public class MyLibrary extends BaseListActivity implements View.OnClickListener, WebViewTrialBanner.WebViewTrialBannerListener {

	/** Sort orders of my_library_sort: by title, by issue date, by order (newest first). */
	private static final int SORT_TITLE = 0;
	private static final int SORT_ISSUE_DATE = 1;
	private static final int SORT_ORDER_DATE = 2;

	/**
	 * Sorted snapshot of the catalogue. Row positions and context-menu positions index into this
	 * list, not into the catalogue.
	 */
	private final List<MyLibraryItem> mItems = new ArrayList<MyLibraryItem>();
	private final ItemsAdapter mAdapter = new ItemsAdapter();
	private ImageLoaderManager mImageLoaderManager;
	private DownloadServiceHelper mDownloadHelper;
	private WebViewTrialBanner mTrialBanner;
	/**
	 * Kept so onDestroy can deactivate every popup that was created.
	 */
	private final List<AdvertisementPopup> mPopups = new ArrayList<AdvertisementPopup>();
	/**
	 * Starts from the configured default and is changed only by the two sort buttons.
	 */
	private int mSort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_library);
		mSort = GApp.sInstance.getAppConfiguration().getMyLibraryDefaultSort();
		mImageLoaderManager = new ImageLoaderManager();

		int sortVisibility = GApp.sInstance.getAppConfiguration().isMyLibraryShowSortButtons() ? View.VISIBLE : View.GONE;
		// All four toolbar buttons route to onClick; the two sort buttons are then hidden unless
		// the configuration shows them.
		for (int id : new int[] {R.id.mylib_tb_store, R.id.mylib_tb_settings, R.id.mylib_tb_sortbydate_btn, R.id.mylib_tb_sortbytitle_btn}) {
			findViewById(id).setOnClickListener(this);
		}
		// The view is found by its tag across the whole window and is shown only with latest news
		// support.
		getWindow().getDecorView().findViewWithTag("latest_news").setVisibility(GApp.sInstance.getAppConfiguration().isLatestNewsSupport() ? View.VISIBLE : View.GONE);
		findViewById(R.id.mylib_tb_sortbydate_btn).setVisibility(sortVisibility);
		findViewById(R.id.mylib_tb_sortbytitle_btn).setVisibility(sortVisibility);

		setListAdapter(mAdapter);
		registerForContextMenu(getListView());

		mDownloadHelper = new DownloadServiceHelper(this);
		mDownloadHelper.setServiceConnectedListener(new DownloadServiceHelper.OnServiceConnectedListener() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				// Each time the service connects (onResume binds it), startDownloading is called
				// with no item.
				mDownloadHelper.startDownloading();
			}
		});
		mDownloadHelper.setOnDownloadProgressListener(new DownloadServiceHelper.OnDownloadProgressListener() {
			@Override
			public void onDownloadProgress(long id, int progress) {
				// Any progress or completion redraws the whole list, and getView reads each item's
				// progress again.
				mAdapter.notifyDataSetChanged();
			}
		});
		mDownloadHelper.setOnDownloadCompleteListener(new DownloadServiceHelper.OnDownloadCompleteListener() {
			@Override
			public void onDownloadCopmlete(long id) {
				mAdapter.notifyDataSetChanged();
			}
		});

		// The list is taken on the main thread, and the file cleaning runs on the app's thread
		// pool.
		final List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
		GApp.sInstance.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				new FilesCleaner().cleanFiles(items);
			}
		});
		// A saved state means the activity is being re-created, so the free-trial dialog is not
		// shown again.
		initTrial(savedInstanceState == null);
		loadAdvertisements();
		// Runs last, after the download helper exists, since opening an issue may start a
		// download.
		openRequestedIssue(getIntent());
	}

	/**
	 * With advertisements on, the server's popup banners show over the list, and the issues get
	 * their plastic bags (drawn over the covers, downloaded with them).
	 */
	private void loadAdvertisements() {
		if (!GApp.sInstance.getAppConfiguration().isAdvertisementDisplayEnabled()) {
			return;
		}
		new AsyncTask<Void, Void, List<AdvertisementPopupItem>>() {
			@Override
			protected List<AdvertisementPopupItem> doInBackground(Void... params) {
				try {
					List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
					// Plastic bags are requested only when there are issues to attach them to.
					if (!items.isEmpty()) {
						for (AdvertisementPlasticBag bag : PRRequests.getAdvertisementPlasticBags(items)) {
							MyLibraryItem.setAdvertisementPlasticBag(bag);
						}
					}
					return PRRequests.getAdvertisementPopupBanners();
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure gives null, so no popups are added. Bags set before the failure
					// stay set.
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<AdvertisementPopupItem> banners) {
				// Results arriving after the user has left are dropped rather than attached to a
				// finishing window.
				if (banners == null || isFinishing()) {
					return;
				}
				for (AdvertisementPopupItem banner : banners) {
					AdvertisementPopup popup = new AdvertisementPopup(MyLibrary.this, getListView(), banner);
					popup.activate();
					mPopups.add(popup);
				}
				// Redraws so the covers pick up bags set in the background.
				mAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * A device on a trial gets the free-trial dialog at start when the server offers one, the
	 * trial banner (until closed) and the alarm that tells it one hour before the trial ends.
	 */
	private void initTrial(boolean start) {
		Service service = Service.getActive();
		// The trial UI applies only to an implicitly activated service.
		if (service == null || !service.isImplicitlyActivated()) {
			return;
		}
		if (start) {
			new WebViewDialog(this, (String) null);
		}
		if (!GApp.sInstance.getUserSettings().isHideMyLibraryBanner()) {
			mTrialBanner = new WebViewTrialBanner(this, this);
			((ViewGroup) findViewById(R.id.mylibrary_advice_banner)).addView(mTrialBanner);
		}
		Date trialEnd = AccountStatus.getTrialEndDate();
		// The alarm time is the trial end minus 3,600,000 ms and is scheduled only if still in the
		// future. For example, a trial ending in 30 minutes gets no alarm.
		if (trialEnd != null && trialEnd.getTime() - 60 * 60 * 1000 > System.currentTimeMillis()) {
			GApp.sInstance.getTrialController().notifyOneHourLeft(trialEnd.getTime() - 60 * 60 * 1000);
		}
	}

	private void showTrialBanner(final boolean show) {
		// The visibility change is posted to the UI thread, so callers of the banner callbacks
		// need not be on it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.mylibrary_advice_banner).setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onPageFinished() {
		showTrialBanner(true);
	}

	@Override
	public void onTrialEnd() {
		showTrialBanner(false);
	}

	@Override
	public void onRegisterClick() {
		startActivity(GApp.sInstance.getPageController().getRegistrationIntent());
	}

	@Override
	public void onLearnMoreClick() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebViewDialog.createLearnMore(MyLibrary.this).show();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// setIntent keeps getIntent current; only the issue request is applied on a new intent.
		openRequestedIssue(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// cleanUp runs before refresh, so issues it deletes are not drawn.
		cleanUp();
		refresh();
		// The server's delivery queue may hold issues ordered elsewhere or advised.
		GApp.sInstance.getMyLibraryCatalog().refreshItemsList(new MyLibraryCatalog.OnItemsListUpdatedListener() {
			@Override
			public void onItemsListUpdated(boolean isFullySucceed) {
				// refresh touches the adapter, so it is posted to the UI thread whatever thread
				// the catalogue calls back on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
		});
		if (mTrialBanner != null) {
			mTrialBanner.create(false);
		}
		// Binding here and unbinding in onPause limits progress callbacks to while the screen is
		// in front.
		mDownloadHelper.bindService();
	}

	@Override
	protected void onPause() {
		mDownloadHelper.unbindService();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		for (AdvertisementPopup popup : mPopups) {
			popup.deactivate();
		}
		mImageLoaderManager.shutdownNow();
		super.onDestroy();
	}

	/**
	 * The widget and the download notifications name an issue by its row id (EXTRA_OPEN_ISSUE).
	 */
	private void openRequestedIssue(Intent intent) {
		// A missing extra gives -1; when no item is found for the id, nothing opens.
		long id = intent.getLongExtra(PageController.MyLibraryParams.EXTRA_OPEN_ISSUE, -1);
		MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(id);
		if (item != null) {
			open(item);
		}
	}

	/**
	 * Auto cleanup: an issue downloaded more than the chosen number of days ago is deleted unless
	 * it is kept or being read; a purchase advice expires after its own period.
	 */
	private void cleanUp() {
		int autoCleanUp = GApp.sInstance.getUserSettings().getAutoCleanUp();
		long now = System.currentTimeMillis();
		for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
			// Advices use the configured expiry period and other issues the user's setting; zero
			// or less means the issue is never auto-deleted.
			int days = item.isAdvice() ? GApp.sInstance.getAppConfiguration().getPurchaseAdviceExpirationPeriod() : autoCleanUp;
			if (days > 0 && item.getDownloadDate() != null && !item.isPreventCleanup()
					&& item != GApp.sInstance.getMyLibraryCatalog().getCurrent()
					&& now - item.getDownloadDate().getTime() > days * (long) TimeUtils.Time.MILLIS_IN_DAY) {
				item.delete();
			}
		}
	}

	private void refresh() {
		mItems.clear();
		mItems.addAll(GApp.sInstance.getMyLibraryCatalog().getItems());
		// The sort is copied into a final local for the comparator.
		final int sort = mSort;
		Collections.sort(mItems, new Comparator<MyLibraryItem>() {
			@Override
			public int compare(MyLibraryItem l, MyLibraryItem r) {
				if (sort == SORT_TITLE) {
					// String.valueOf turns a null title into "null", so the comparison does not
					// throw on null.
					int order = String.valueOf(l.getTitle()).compareToIgnoreCase(String.valueOf(r.getTitle()));
					if (order != 0) {
						return order;
					}
				}
				if (sort != SORT_ORDER_DATE) {
					// Issue-date strings are compared in reverse, so the later string comes first.
					// Any sort value other than SORT_TITLE and SORT_ORDER_DATE gets this step.
					int order = String.valueOf(r.getIssueDateString()).compareTo(String.valueOf(l.getIssueDateString()));
					if (order != 0) {
						return order;
					}
				}
				// The final tie-break is id, largest first. For example, ids 5 and 9 with equal
				// title and date put 9 first. SORT_ORDER_DATE uses only this step.
				return Long.valueOf(r.getId()).compareTo(l.getId());
			}
		});
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mylib_tb_store:
			startActivity(GApp.sInstance.getPageController().getLocalStore());
			break;
		case R.id.mylib_tb_settings:
			startActivity(GApp.sInstance.getPageController().getSettings());
			break;
		case R.id.mylib_tb_sortbydate_btn:
			mSort = SORT_ISSUE_DATE;
			refresh();
			break;
		case R.id.mylib_tb_sortbytitle_btn:
			mSort = SORT_TITLE;
			refresh();
			break;
		}
	}

	public void onLatestNewsClick(View v) {
		startActivity(new Intent(this, LatestNews.class));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes the sorted mItems snapshot.
		open(mItems.get(position));
	}

	/**
	 * A purchase advice leads to its order screen when so configured; an issue that can be read
	 * opens in NewspaperView; a paused one resumes downloading.
	 */
	private void open(MyLibraryItem item) {
		if (item.isAdvice()) {
			// An advice does nothing when going to the order screen is not configured.
			if (GApp.sInstance.getAppConfiguration().isPurchaseAdviceGotoOrder()) {
				// If this store intent carries a forced order, LocalStore.handleIntent passes the
				// date extra on with the others to the order screen.
				startActivity(GApp.sInstance.getPageController().getLocalStoreToOrder(item.getCid())
						.putExtra(PageController.NewOrderParams.EXTRA_DATE, item.getIssueDateString("yyyy-MM-dd")));
			}
		} else if (item.isSemiReady()) {
			// The item is made current before the viewer starts. cleanUp also skips the current
			// item.
			item.setAsCurrent();
			startActivity(GApp.sInstance.getPageController().getNewspaperView(PageController.NewspaperViewParams.MY_LIBRARY));
		} else {
			download(item);
		}
	}

	private void download(MyLibraryItem item) {
		if (item.isPaused()) {
			// A paused item is resumed before the service is asked to download its id.
			item.resumeDownloading();
		}
		mDownloadHelper.startDownloading(item.getId());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MyLibraryItem item = mItems.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		getMenuInflater().inflate(R.menu.mylibitem_context_menu, menu);
		menu.setHeaderTitle(item.getTitle());
		menu.findItem(R.id.mylibitem_contextmenu_open).setVisible(item.isSemiReady());
		// Download is offered when the issue is not ready and is either paused or not downloading.
		menu.findItem(R.id.mylibitem_contextmenu_download).setVisible(!item.isReady() && (item.isPaused() || !item.isDownloading()));
		menu.findItem(R.id.mylibitem_contextmenu_prevent_autocleanup).setTitle(
				item.isPreventCleanup() ? R.string.menu_issue_autocleanup : R.string.menu_issue_prevent_autocleanup);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final MyLibraryItem item = mItems.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		switch (menuItem.getItemId()) {
		case R.id.mylibitem_contextmenu_open:
			open(item);
			return true;
		case R.id.mylibitem_contextmenu_download:
			download(item);
			return true;
		case R.id.mylibitem_contextmenu_prevent_autocleanup:
			item.setPreventCleanup(!item.isPreventCleanup());
			// The toggled flag is saved to the database; cleanUp reads it on the next resume.
			MyLibraryItemDbAdapter.update(item);
			return true;
		case R.id.mylibitem_contextmenu_delete:
			confirmDelete(getString(R.string.dlg_confirm_delete_my_library_item, item.getTitle()), Collections.singletonList(item));
			return true;
		case R.id.mylibitem_contextmenu_delete_all:
			// A copy is passed so the deletions run over a fixed list while refresh rebuilds
			// mItems.
			confirmDelete(getString(R.string.dlg_confirm_delete_my_library_all_items), new ArrayList<MyLibraryItem>(mItems));
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	private void confirmDelete(String message, final List<MyLibraryItem> items) {
		new AlertDialog.Builder(this).setTitle(R.string.confirmation).setMessage(message)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (MyLibraryItem item : items) {
							item.delete();
						}
						// Widgets are updated once after all deletions, before the list is
						// redrawn.
						MyLibraryWidgetProvider.forceUpdateWidgets();
						refresh();
					}
				})
				.setNegativeButton(R.string.btn_no, null).show();
	}

	/**
	 * Listening to an issue opens Radio over it.
	 */
	private final View.OnClickListener mListenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyLibraryItem item = (MyLibraryItem) v.getTag();
			// The tag is the row's item, set in getView; the radio gets the issue date string in
			// that item's default format.
			startActivity(GApp.sInstance.getPageController().getRadio(item.getTitle(), item.getCid(), item.getIssueDateString()));
		}
	};

	private class ItemsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public MyLibraryItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mItems.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field below is set on each bind to overwrite the
			// previous item's values.
			View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.my_library_list_item, parent, false);
			MyLibraryItem item = mItems.get(position);
			((TextView) view.findViewById(R.id.mylibitem_title)).setText(item.getTitle());
			Date issueDate = item.getIssueDate();
			((TextView) view.findViewById(R.id.mylibitem_date)).setText(issueDate == null ? "" :
					new SimpleDateFormat(getString(R.string.date_format_1), Locale.getDefault()).format(issueDate));
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.mylibitem_progress);
			// Ready issues and advices hide the progress bar.
			progress.setVisibility(item.isReady() || item.isAdvice() ? View.GONE : View.VISIBLE);
			progress.setProgress(item.getProgress());
			// The new label shows only on real issues that have not been opened.
			view.findViewById(R.id.mylibrary_thumbnail_new_label).setVisibility(item.isOpened() || item.isAdvice() ? View.GONE : View.VISIBLE);
			View listen = view.findViewById(R.id.mylibitem_radio_listen);
			// The listen button shows only when the issue can be read and supports radio.
			listen.setVisibility(item.isSemiReady() && item.isRadioSupported() ? View.VISIBLE : View.GONE);
			listen.setTag(item);
			listen.setOnClickListener(mListenClickListener);
			ImageView thumbnail = (ImageView) view.findViewById(R.id.mylibitem_thumbnail);
			thumbnail.setVisibility(View.VISIBLE);
			// The loader fills the thumbnail for this item; the shared loader is shut down in
			// onDestroy.
			mImageLoaderManager.loadThumbnailList(thumbnail, item);
			return view;
		}
	}
}
