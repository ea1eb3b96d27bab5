/*
 * Shows a table of contents for the current library issue in two views that a ViewSwitcher flips
 * between: rows of page thumbnails laid out as two-page spreads, and a list of sections. Tapping a
 * thumbnail or a section puts that page number in the result intent and finishes; a missing issue,
 * inconsistent files or a missing layout finish at once with result codes 1, 3 or 2. In onCreate,
 * a task on the app thread pool writes a cached thumbnail for each page that lacks one, rendering
 * from the PDF document if available or else from the pages zip; onDestroy stops it through
 * mIsCanceled. Visible thumbnails load through an ImageLoaderManager that lives from onResume to
 * onPause, at the width calculateWidths stores in mThumbnailWidth.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.graphics.ImageResize;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

public class TOCView extends BaseActivity {
	
	/**
	 * Bundle key for the issue id, used to find the issue again when the catalog has no current
	 * item as the activity is recreated.
	 */
	private static final String STATE_CURRENT_ISSUE_KEY = "current_issue_id";
	
	private ViewSwitcher mSwitcher;
	private View mPagesModeBtn, mContentsModeBtn;
	
	private PdfDocumentController mPdfDocumentController;
	private ImageLoaderManager mImageLoaderManager;
	
	private MyLibraryItem mItem;
	
	/**
	 * Number of spread cells in each row of the pages list, between 1 and 4 as set by
	 * calculateWidths.
	 */
	private int mItemsPerRow;
	/**
	 * Per-page thumbnail width in pixels, passed to both the background pre-render and the per-row
	 * load tasks.
	 */
	private int mThumbnailWidth;
	
	/**
	 * Handle returned by the thread pool, passed back to remove() in onDestroy.
	 */
	private Runnable mHighQualityImagesRunnable;
	/**
	 * Set in onDestroy and polled by the background task between pages.
	 */
	private boolean mIsCanceled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The catalog's current item wins; the saved issue id is only consulted when there is
		// none.
		mItem = GApp.sInstance.getMyLibraryCatalog().getCurrent();
		
		if(mItem == null) {
			String issueId = savedInstanceState == null ? null : savedInstanceState.getString(STATE_CURRENT_ISSUE_KEY);
			
			if(issueId != null) {
				mItem = GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
			}
			
			if(mItem == null) {
				setResult(1);
				finish();
				return;
			}
			else {
				// Makes the restored item the catalog's current one again.
				mItem.setAsCurrent();
			}
		}
		
		// Result code 3 means the issue's files failed the consistency check.
		if(!mItem.checkFilesConsistency()) {
			setResult(3);
			finish();
			return;
		}
		
		// Result code 2 means the issue has no layout or no page list; both adapters below read
		// the page list without a null check.
		if(mItem.getLayout() == null || mItem.getLayout().getPages() == null) {
			setResult(2);
			finish();			
			return;
		}
		
		// Now this activity can be shown
        
		setContentView(R.layout.toc_view);
		
        mPagesModeBtn = findViewById(R.id.tocview_tbbtn_pages);
        mContentsModeBtn = findViewById(R.id.tocview_tbbtn_contents);
        
        // The mode handlers only call showNext, so these selected flags must match the child the
        // switcher shows first.
        mPagesModeBtn.setSelected(true);
        mContentsModeBtn.setSelected(false);
        
        mPagesModeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPagesModeBtnClicked(v);
			}
		});
        
        mContentsModeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContentsModeBtnClicked(v);
			}
		});
        
        setToolbarBackgrounds();
		
        mSwitcher = (ViewSwitcher) findViewById(R.id.tocview_switcher);
        
        ListView pagesView = (ListView) findViewById(R.id.tocview_pages);
        pagesView.setAdapter(new PagesViewAdapter());
        
        ListView contentsView = (ListView) findViewById(R.id.tocview_contents);
        contentsView.setAdapter(new ContentsViewAdapter());
        contentsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked item is the first Page of a section, from
				// ContentsViewAdapter.getItem, so the result carries that page's number.
				setResult(Activity.RESULT_OK, new Intent().putExtra("com.evsanor.pressreader.android.PageNumber", ((Page) parent.getItemAtPosition(position)).getNumber()));
				finish();
			}
		});
        
        // Must run before the background task below captures mThumbnailWidth.
        calculateWidths();
        
        // Without PDF support or a consistent PDF file the controller stays null, and later code
        // then falls back to the pages zip.
        if(GApp.sInstance.isPDFSupported() && mItem.checkPdfFileConsistency()) {
            mPdfDocumentController = new PdfDocumentController();
        	
        	mPdfDocumentController.setDocument(
				new PdfDocument(
					mItem, 
					GeneralInfo.getClientNumber(), 
					GeneralInfo.getDeviceId(), 
					mItem.ActivationPassword
				)
			);
        }
        
        PdfDocument pdfDocument = mPdfDocumentController == null ? null : mPdfDocumentController.getDocument();
        
        // Pre-rendering runs only when image resizing is supported or a PDF document can be
        // rendered.
        if(ImageResize.IS_SUPPORTED || pdfDocument != null) {
        	// Final copies for the anonymous Runnable, taken from the widths of this moment.
        	final int width = mThumbnailWidth;
        	final PdfDocument pdf = pdfDocument;
        	
        	mHighQualityImagesRunnable = GApp.sInstance.getThreadPool().execute(new Runnable() {
				
				@Override
				public void run() {
					ZipFile pagesZipFile = null;
					
					try {
						// The pages zip is opened only when there is no PDF, and the finally block
						// closes it.
						if(pdf == null) {
							pagesZipFile = new ZipFile(mItem.getPagesFile());
						}
						
						Iterator<Page> i = mItem.getLayout().getPages().iterator();
						Page page;
						LayoutRect rect;
						int height;
						File imageFile;
						
						while(i.hasNext()) {
							page = i.next();
							
							// Checked before each page and after each load, so the loop stops
							// within one page of the activity finishing or being destroyed.
							if(mIsCanceled || isFinishing()) {
								return;
							}
							
							rect = page.getRect();
							
							// Keeps the page's aspect ratio: a width of 200 and a 1000x1500 rect
							// give 200 * 1500 / 1000 = 300.
							height = width * rect.height / rect.width;
							imageFile = mItem.getCacheThumbnailToc(true, page.getNumber(), 0, 0);
							
							// Only pages with no cached file are rendered, so a later run skips
							// work already done.
							if(!imageFile.exists()) {
								PageBitmapLoader.ThumbnailParams params = new PageBitmapLoader.ThumbnailParams();
								params.load = false;
								params.useCache = true;
								params.useHighQualityScale = true;
								params.pdfDocument = pdf;
								params.options = new BitmapFactory.Options();
								// RGB_565 uses two bytes per pixel instead of four, at the cost of
								// alpha.
								params.options.inPreferredConfig = Bitmap.Config.RGB_565;
								
								PageBitmapLoader.loadThumbnailBitmap(imageFile, mItem, page.getNumber(), pagesZipFile, mThumbnailWidth, height, params);
								
								if(mIsCanceled || isFinishing()) {
									return;
								}
							}
						}
					}
					catch(Throwable e) {
                		e.printStackTrace();
					}
					finally {
						if(pagesZipFile != null) {
							try {
								pagesZipFile.close();
							}
							catch(IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
        }
	}

	@Override
	protected void onDestroy() {
		// The flag covers a run that has already started; removing it from the pool addresses a
		// run still queued.
		mIsCanceled = true;
		GApp.sInstance.getThreadPool().remove(mHighQualityImagesRunnable);
		
		if(mPdfDocumentController != null) {
			mPdfDocumentController.release();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Repeats the onCreate checks with the same result codes.
		if(mItem == null) {
			setResult(1);
			finish();
			return;
		}
		
		if(!mItem.checkFilesConsistency()) {
			setResult(3);
			finish();
			return;
		}
		
		if(mItem.getLayout() == null || mItem.getLayout().getPages() == null) {
			setResult(2);
			finish();			
			return;
		}
		
		// A fresh manager each time, because onPause shuts the old one down and nulls it;
		// setThumbnailBitmap loads nothing while it is null.
		mImageLoaderManager = new ImageLoaderManager();
		
		// The mode buttons appear only for issues with a smart layout.
		if(mItem.hasSmartLayout()) {
			mPagesModeBtn.setVisibility(View.VISIBLE);
			mContentsModeBtn.setVisibility(View.VISIBLE);
		}
		else {
			mPagesModeBtn.setVisibility(View.GONE);
			mContentsModeBtn.setVisibility(View.GONE);
		}
		
		calculateWidths();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if(mImageLoaderManager != null) {
			// Stops pending and running thumbnail loads while the activity is not visible.
			mImageLoaderManager.shutdownNow();
			mImageLoaderManager = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Recomputed because the display width changes with orientation.
		calculateWidths();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(STATE_CURRENT_ISSUE_KEY, mItem.getIssueId());
	}
	
	/**
	 * Picks the smallest row count whose per-page width fits 240. For an 800-pixel display: one
	 * spread gives 400, too wide, so mItemsPerRow becomes 2 and two spreads give 200, which fits,
	 * so mThumbnailWidth is 200. At 480 the first try gives exactly 240, which the special case
	 * turns into 160 with one spread per row. At 1600 no try fits, so mItemsPerRow reaches 4 and
	 * the width stays 266.
	 */
	private void calculateWidths() {
		int totalWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		int MAX_PAGES_PER_ROW = 3;
		
		final int MAX_THUMB_WIDTH = 240;
		
		int[] twidths = new int[2];

		mItemsPerRow = 1;
		for(int i = 1; i <= MAX_PAGES_PER_ROW; ++i) {
			// Each row of i spreads shows 2 * i pages, hence dividing by i and by 2.
			twidths[0] = totalWidth / i / 2;
			
			if(twidths[0] <= MAX_THUMB_WIDTH) {
				break;
			}
			else {
				mItemsPerRow++;
			}
		}
		
		// A thumbnail of exactly the maximum width is reduced to 160
		if(twidths[0] == MAX_THUMB_WIDTH) {
			twidths[0] = 160;
		}
		
		// Runs the same search again without counting rows, so twidths[1] ends up with the same
		// value as twidths[0].
		for(int i = 1; i <= MAX_PAGES_PER_ROW; ++i) {
			twidths[1] = totalWidth / i / 2;
			
			if(twidths[1] <= MAX_THUMB_WIDTH) {
				break;
			}
		}

		if(twidths[1] == MAX_THUMB_WIDTH) {
			twidths[1] = 160;
		}
		
		mThumbnailWidth = Math.max(twidths[0], twidths[1]);
	}
	
	/**
	 * Builds the toolbar background from three stacked layers: a vertical grey gradient with
	 * rounded top corners, a light line along the top edge and a dark line along the bottom edge.
	 */
	private void setToolbarBackgrounds() {
		Drawable[] layers = new Drawable[3];
		
		float radius = 4;
		
		// RoundRectShape takes x and y radii for top-left, top-right, bottom-right and bottom-left
		// in that order, so only the top corners are rounded.
		float[] corners = new float[] { 
				radius, radius, radius, radius, 0, 0, 0, 0 
		};
		
		// Background
		ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
		shapeDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Recreated on each resize so the gradient spans the drawable's full height.
                return new LinearGradient(0, 0, 0, height,
                    0xffd4d4d4, 0xffababab,
                    Shader.TileMode.CLAMP);
            }
        });
		
		layers[0] = shapeDrawable;
		
		// Top border
		shapeDrawable = new ShapeDrawable(new RoundRectShape(corners, new RectF(0.1f, 1f, 0.1f, 0.1f), corners));
		shapeDrawable.getPaint().setColor(0xfff2f2f2);
	    layers[1] = shapeDrawable;

	    // Bottom border
		shapeDrawable = new ShapeDrawable(new RoundRectShape(corners, new RectF(0.1f, 0.1f, 0.1f, 1f), corners));
		shapeDrawable.getPaint().setColor(0xff939393);
		layers[2] = shapeDrawable;

		findViewById(R.id.tocview_toolbar).setBackgroundDrawable(new LayerDrawable(layers));
	}
	
	/**
	 * r holds one radius each for top-left, top-right, bottom-right and bottom-left; each is used
	 * for both x and y, giving a white rounded backing for a thumbnail.
	 */
	private Drawable getBackgroundDrawable(float[] r) {
		float[] corners = new float[] { 
			r[0], r[0], r[1], r[1], r[2], r[2], r[3], r[3] 
		};
		
		ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
		shapeDrawable.getPaint().setColor(0xffffffff);
		
		return shapeDrawable;
	}
	
	public void onPagesModeBtnClicked(View v) {
		// Ignores a tap on the already selected mode; with two children, showNext simply toggles
		// between them.
		if(!mPagesModeBtn.isSelected()) {
	        mPagesModeBtn.setSelected(true);
	        mContentsModeBtn.setSelected(false);
	        
	        mSwitcher.showNext();
		}
	}

	public void onContentsModeBtnClicked(View v) {
		if(!mContentsModeBtn.isSelected()) {
	        mPagesModeBtn.setSelected(false);
	        mContentsModeBtn.setSelected(true);
	        
	        mSwitcher.showNext();
		}
	}

	public void onBackBtnClicked(View v) {
		// RESULT_CANCELED tells the caller no page was chosen.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Lays out rows of mItemsPerRow spread cells, each cell a left and a right page, where the
	 * first spread holds only page index 0 on its right.
	 */
	private class PagesViewAdapter extends BaseAdapter {
		
		/**
		 * 10 pages give 10 / 2 + 1 = 6 spreads, so 3 rows at 2 per row; 11 pages give 6 spreads as
		 * well, the last one being indices 9 and 10.
		 */
		@Override
		public int getCount() {
			// Spreads: the first page alone, then pairs of pages
			return (int) Math.ceil((mItem.getPagesCount() / 2 + 1f) / mItemsPerRow);
		}

		@Override
		public Object getItem(int position) {
			// Items are not clickable as a whole; each thumbnail panel has its own listener.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			LinearLayout itemsRow;
			
			if(convertView == null) {
				itemsRow = (LinearLayout) LayoutInflater.from(TOCView.this).inflate(R.layout.pages_view_row, parent, false);
				itemsRow.setPadding(0, 4, 0, 4);
			} else {
				itemsRow = (LinearLayout) convertView;
				// A recycled row is emptied because all its cells are rebuilt below.
				itemsRow.removeAllViews();
			}

			int totalWidth = getWindowManager().getDefaultDisplay().getWidth();
			
			int[] twidth = new int[] { totalWidth / mItemsPerRow };
			
			// The first spread has no left page, so indexing starts at -1
			int index = (mItemsPerRow * position * 2 - 1);

			itemsRow.setTag(index);
			
			final int pagesCount = mItem.getPagesCount();
			
			// For 2 spreads per row, row 0 covers indices -1,0 and 1,2, and row 1 starts at 2 * 1
			// * 2 - 1 = 3 with 3,4 and 5,6.
			for(int j = 0; j < mItemsPerRow; ++j) {
				
				// Indices below 0 or past the last page give null, which leaves that half of the
				// spread empty.
				Page page1 = index >= 0 && index < pagesCount && mItem.getLayout() != null && mItem.getLayout().getPages() != null 
						? mItem.getLayout().getPages().get(index) : null;
				index++;
				
				Page page2 = index >= 0 && index < pagesCount && mItem.getLayout() != null && mItem.getLayout().getPages() != null 
						? mItem.getLayout().getPages().get(index) : null;
				index++;
				
				// In right-to-left issues a lone page moves into the first panel.
				if(page1 == null && page2 != null && mItem.isRightToLeft()) {
					page1 = page2;
					page2 = null;
				}
				
				View view = LayoutInflater.from(TOCView.this).inflate(
					mItem.isRightToLeft() ? R.layout.pages_view_right_to_left_item : R.layout.pages_view_item, 
					parent, 
					false
				);
				view.getLayoutParams().width = twidth[0];
				
				// Right-to-left issues insert each cell at the front, so cells run in reverse
				// order across the row.
				itemsRow.addView(view, mItem.isRightToLeft() ? 0 : j);
				
				if(page1 == null && page2 == null) {
					// INVISIBLE rather than GONE keeps the cell's width, so a short last row stays
					// aligned with the full rows.
					view.setVisibility(View.INVISIBLE);
				}
				else {
					View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The tag holds the page number set on the panel below.
							int pageNum = (Integer) v.getTag();
							
							setResult(Activity.RESULT_OK, new Intent().putExtra("com.evsanor.pressreader.android.PageNumber", pageNum));
							finish();
						}
					};
					
					LinearLayout page1Panel = (LinearLayout) view.findViewById(R.id.tocpages_left_panel);
					ImageView thumbView1 = (ImageView) view.findViewById(R.id.tocpages_left_page);
					
					if(page1 == null) {
						page1Panel.setVisibility(View.INVISIBLE);
					}
					else {
						page1Panel.setVisibility(View.VISIBLE);
						page1Panel.setTag(page1.getNumber());
						page1Panel.setOnClickListener(thumbnailClickListener);
						
						TextView pageName1 = (TextView) view.findViewById(R.id.tocpages_left_page_name);
						pageName1.setText(page1.getName());
						
						setThumbnailBitmap(itemsRow, thumbView1, page1);
					}
					
					LinearLayout page2Panel = (LinearLayout) view.findViewById(R.id.tocpages_right_panel);
					ImageView thumbView2 = (ImageView) view.findViewById(R.id.tocpages_right_page);
					
					if(page2 == null) {
						page2Panel.setVisibility(View.INVISIBLE);
					}
					else {
						page2Panel.setVisibility(View.VISIBLE);
						page2Panel.setTag(page2.getNumber());
						page2Panel.setOnClickListener(thumbnailClickListener);
						
						TextView pageName2 = (TextView) view.findViewById(R.id.tocpages_right_page_name);
						pageName2.setText(page2.getName());
						
						setThumbnailBitmap(itemsRow, thumbView2, page2);
					}
					
					// Each page gets half of the cell width after paddings, and its height follows
					// the page's aspect ratio.
					int maxWidth = ((twidth[0] - view.getPaddingLeft() - view.getPaddingRight() 
										- thumbView1.getPaddingLeft() - thumbView1.getPaddingRight()) 
										/ 2);
					int page1Height = 0;
					if(page1 != null) {
						page1Height = page1.getRect().height * maxWidth / page1.getRect().width;
					}
					
					maxWidth = ((twidth[0] - view.getPaddingLeft() - view.getPaddingRight() 
										- thumbView2.getPaddingLeft() - thumbView2.getPaddingRight()) 
										/ 2);
					int page2Height = 0;
					if(page2 != null) {
						page2Height = page2.getRect().height * maxWidth / page2.getRect().width;
					}
					
					// Heights within 8 pixels of each other are made equal, so the pair shows no
					// small step.
					if(page1Height > page2Height && page1Height - page2Height < 8) {
						page2Height = page1Height;
					}
					else if(page2Height > page1Height && page2Height - page1Height < 8) {
						page1Height = page2Height;
					}
					
					int topPadding1 = 0;
					int topPadding2 = 0;
					
					// The shorter page is padded at the top so both bottoms align: heights 300 and
					// 280 give the shorter one 20 pixels of padding.
					if(page2Height  > page1Height && page1Height > 0) {
						topPadding1 = page2Height - page1Height;
					}
					else if(page1Height  > page2Height && page2Height > 0) {
						topPadding2 = page1Height - page2Height;
					}
					
					thumbView1.getLayoutParams().width = ((twidth[0] - view.getPaddingLeft() - view.getPaddingRight() 
							- thumbView1.getPaddingLeft() - thumbView1.getPaddingRight()) 
							/ 2);
					if(page1 != null) {
						thumbView1.getLayoutParams().height = page1Height;
						page1Panel.setPadding(0, topPadding1, 0, 0);
						
						float radius = 4;
						
						// Outer corners are rounded and the corners where the pages meet are
						// square, except a top inner corner that sticks out above the shorter
						// neighbour; a page without a partner is rounded all round.
						if(page2Height == 0) {
							thumbView1.setBackgroundDrawable(getBackgroundDrawable(new float[]{ radius, radius, radius, radius }));
						}
						else if(page1Height > page2Height) {
							thumbView1.setBackgroundDrawable(getBackgroundDrawable(new float[]{ radius, radius, 0, radius }));
						}
						else {
							thumbView1.setBackgroundDrawable(getBackgroundDrawable(new float[]{ radius, 0, 0, radius }));
						}
					}
					
					thumbView2.getLayoutParams().width = ((twidth[0] - view.getPaddingLeft() - view.getPaddingRight() 
							- thumbView2.getPaddingLeft() - thumbView2.getPaddingRight()) 
							/ 2);
					if(page2 != null) {
						thumbView2.getLayoutParams().height = page2Height;
						page2Panel.setPadding(0, topPadding2, 0, 0);
						
						float radius = 4;
						
						// Mirrors the rounding chosen for the left page above.
						if(page1Height == 0) {
							thumbView2.setBackgroundDrawable(getBackgroundDrawable(new float[]{ radius, radius, radius, radius }));
						}
						else if(page2Height > page1Height) {
							thumbView2.setBackgroundDrawable(getBackgroundDrawable(new float[]{ radius, radius, radius, 0 }));
						}
						else {
							thumbView2.setBackgroundDrawable(getBackgroundDrawable(new float[]{ 0, radius, radius, 0 }));
						}
					}
				}
			}
			
			return itemsRow;
		}

		/**
		 * Queues an asynchronous load for thumbView, or does nothing while the activity is paused
		 * and the manager is null.
		 */
		private void setThumbnailBitmap(View moveView, ImageView thumbView, Page page) {
			if(mImageLoaderManager != null) {
				PdfDocument pdfDocument = mPdfDocumentController == null ? null : mPdfDocumentController.getDocument();
				
				// When the pages file exists, thumbnails come from it rather than from the PDF.
				if(mItem.getPagesFile().exists()) {
					// File exists
					pdfDocument = null;
				}
				
				ImageLoaderManager.LoadPageThumbnailTask taskTh =
					mImageLoaderManager.new LoadPageThumbnailTask(
						pdfDocument,
						thumbView,
						mItem,
						page.getNumber(),
						mThumbnailWidth
					);
					
				mImageLoaderManager.execute(taskTh);
			}
		}
	}
	
	private class ContentsViewAdapter extends BaseAdapter {
		
		/**
		 * First page of each run of pages sharing a section; a section that appears again after
		 * another one gets a second entry.
		 */
		private final List<Page> mSections = new ArrayList<Page>();
		
		public ContentsViewAdapter() {
			String sectionName = "";
			
			for(Page page : mItem.getLayout().getPages()) {
				if(!sectionName.equals(page.getSection())) {
					sectionName = page.getSection();
					mSections.add(page);
				}
			}
		}
		
		@Override
		public int getCount() {
			return mSections.size();
		}

		@Override
		public Object getItem(int position) {
			return mSections.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are unused; clicks read the Page through getItem instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;
			
			if(convertView == null) {
				itemView = LayoutInflater.from(TOCView.this).inflate(R.layout.contents_view_item, parent, false);
			} else {
				itemView = convertView;
			}
			
			// Each row shows the first page's name together with its section name.
			Page page = mSections.get(position);
			
			((TextView) itemView.findViewById(R.id.contents_page_name)).setText(page.getName());
			((TextView) itemView.findViewById(R.id.contents_section_name)).setText(page.getSection());
			
			return itemView;
		}
	}

}
