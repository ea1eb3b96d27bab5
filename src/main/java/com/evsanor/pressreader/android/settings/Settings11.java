/*
 * Builds the main settings screen as a header list and, in multi-pane layout, highlights the
 * header the user last tapped. onBuildHeaders decides from the app configuration which headers
 * appear, and each build method appends one header that names the fragment to open. A click stores
 * the row position in selectedIndex, which is saved and restored with the instance state. The
 * adapter wrapper installed by setListAdapter reads that position when it draws rows. Side margins
 * are applied in onCreate and again after every configuration change, so they follow the current
 * layout.
 */
package com.evsanor.pressreader.android.settings;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

import java.util.List;

@SuppressLint("NewApi")
public class Settings11 extends BaseSettingsActivity {

	/**
	 * Position of the last tapped header row, compared with each row position in
	 * MyListAdapter.getView to choose the highlighted background. It starts at 0, so the first row
	 * is highlighted until the user clicks another row.
	 */
	private int selectedIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.main_settings);
		
		// Runs after super.onCreate, so the list view and its parent views already exist when the
		// margins are set.
		setContentPaddings();
		
	}
	
	/**
	 * Acts only in multi-pane mode. It walks two levels up from the list view and gives every
	 * child of that grandparent the left and right margins from the dimension resources. The
	 * parent chain and the cast to LinearLayout.LayoutParams depend on the platform layout, so any
	 * failure is caught and printed, and the default margins stay.
	 */
	private void setContentPaddings(){
		if(isMultiPane()){
			try {
				int marginLeft = getResources().getDimensionPixelOffset(R.dimen.settings11_margin_left);
				int marginRight = getResources().getDimensionPixelOffset(R.dimen.settings11_margin_right);
				ViewGroup viewGroup = (ViewGroup)this.getListView().getParent();
				if (viewGroup != null){
					viewGroup = (ViewGroup)viewGroup.getParent();
					if (viewGroup != null) {
						for (int i = 0 ; i < viewGroup.getChildCount(); i++) {
							LinearLayout.LayoutParams latoutParams = (LinearLayout.LayoutParams)viewGroup.getChildAt(i).getLayoutParams();
							latoutParams.leftMargin = marginLeft;
							latoutParams.rightMargin = marginRight;
						}
					}
				}
				
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-applies the margins so they match the new configuration.
		setContentPaddings();
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		
		// The accounts header is left out of free builds, and the debug header is added only when
		// the test-server option is on. The order of these calls sets the row order, which the
		// selectedIndex positions refer to.
		if (!GApp.sInstance.getAppConfiguration().isFreeApp()) {
			buildAccounts(target);
		}
		buildMyLibrary(target);
		buildArticleView(target);
		buildGeneralInfo(target);
		if (GApp.sInstance.getAppConfiguration().isShowTestServer()){
			buildDebugInfo(target);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// If the key is missing, the value falls back to 0, the first row.
		selectedIndex = state.getInt("my_selected_index", 0);
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("my_selected_index", selectedIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position is recorded before super handles the click. The highlight changes only when
		// getView runs again for the visible rows.
		selectedIndex = position;
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The SDK opens only the fragments accepted here: the app's own settings pages.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.startsWith(Settings11.class.getPackage().getName() + ".");
	}

	/**
	 * Wraps every non-null adapter the framework sets, so each row view passes through
	 * MyListAdapter.getView. A null adapter is passed straight through and clears the list.
	 */
	@Override
	public void setListAdapter(ListAdapter adapter) {
	
		if (adapter != null){
			super.setListAdapter(new MyListAdapter(adapter));
		}else{
			super.setListAdapter(adapter);
		}
	}

	/**
	 * Each build method adds the header to the list first and then fills in its title, icon and
	 * fragment class name. All of these fragments are in this package, so isValidFragment accepts
	 * them.
	 */
	protected void buildAccounts(List<Header> target) {
		Header header = new Header();
		target.add(header);
		header.title = getString(R.string.pref_accounts);
		header.iconRes = R.drawable.ic_menu_cc;
		header.fragment = AccountsFragment.class.getName();
	}

	protected void buildMyLibrary(List<Header> target) {
		Header header = new Header();
		target.add(header);
		header.title = getString(R.string.main_my_library);
		header.iconRes = R.drawable.ic_menu_archive;
		header.fragment = MyLibraryFragment.class.getName();
	}

	protected void buildArticleView(List<Header> target) {
		Header header = new Header();
		target.add(header);
		header.title = getString(R.string.settings_article_view);
		header.iconRes = R.drawable.ic_text_view;
		header.fragment = ArticleViewFragment.class.getName();
	}

	protected void buildGeneralInfo(List<Header> target) {
		Header header = new Header();
		target.add(header);
		header.title = getString(R.string.general_information);
		header.iconRes = android.R.drawable.ic_menu_info_details;
		header.fragment = GeneralInfoFragment.class.getName();
	}
	
	protected void buildDebugInfo(List<Header> target) {
		Header header = new Header();
		target.add(header);
		// The title is a literal instead of a string resource, so it is not translated.
		header.title = "DEBUG MODE";
		header.iconRes = android.R.drawable.ic_menu_preferences;
		header.fragment = DebugInfoFragment.class.getName();
	}
	
	/**
	 * Passes every ListAdapter call to the wrapped adapter; only getView adds behaviour.
	 */
	@SuppressLint("NewApi")
	private class MyListAdapter implements ListAdapter {

		private final ListAdapter adapter;

		public MyListAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// In single-pane mode the wrapped view is returned unchanged. In multi-pane mode every
			// row gets a background, transparent for the unselected ones, because a recycled
			// convertView may still carry the selection colour from another position.
			View view = adapter.getView(position, convertView, parent);
			if (isMultiPane()) {
				if (selectedIndex == position) {
					view.setBackgroundColor(getResources().getColor(
							R.color.settings_selected_item));
				} else {
					view.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
				}
			}
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

	}

}
