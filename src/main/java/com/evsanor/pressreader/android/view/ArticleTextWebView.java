/*
 * Shows a newspaper article or an RSS item as generated HTML in a WebView, with a dot pager and
 * horizontal page snapping when the text is laid out in columns. showArticle and showText build
 * the page on a background AsyncTask, then load it on the UI thread against the article HTML
 * resource directory so relative CSS, script and image paths resolve. The page reports back
 * through the jwindow bridge: a loaded command makes it report its scroll width, and that width
 * sets the page count. Touch and fling handlers then move between pages with ScrollAnimation,
 * using the shared page index, page count and content width fields.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.UrlEscapeUtils;
import com.evsanor.pressreader.android.model.RssFeed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArticleTextWebView extends FrameLayout {

	private WebView mWebView;
	/**
	 * Only the most recent build task is kept, so a new showText or showArticle can cancel the
	 * previous one before it delivers stale HTML.
	 */
	private AsyncTask<Void, Void, String> mTask;
	private View mProgress;
	private DotPager mPager;
	private Article mArticle;
	private String mImageUrl;
	private RssFeed.Item mItem;
	/**
	 * Static, so every instance shares one text scale; increaseFontSize and decreaseFontSize only
	 * step it within 1 to 5, and the value is saved to user settings on every change.
	 */
	private static int mCurrentScale = GApp.sInstance.getUserSettings().getTextViewScale();
	final Jwindow jwindow = new Jwindow();
	/**
	 * Written by doInBackground on the worker thread and read on the UI thread by touch, fling and
	 * post-execute code, hence volatile.
	 */
	private volatile boolean mIsMultiColumn = false;
	private volatile int mColumnWidth;
	/**
	 * Current dot index and page count; the count comes from initPager once the page has reported
	 * its width.
	 */
	private int mPagerCurrentPage, mPagerTotalPages;
	/**
	 * Full scrollable width of the page in physical pixels, as set by the dimensions command.
	 */
	private int mWebViewContentWidth;

	/**
	 * Message 1 is a delayed snap after a finger lift; onFling removes it so a fling's own page
	 * change wins over the snap.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				snapPage();
			}
		};
	};

	public ArticleTextWebView(Context context) {
		super(context);
		commonInit(context);
	}

	public ArticleTextWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit(context);
	}

	public ArticleTextWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit(context);
	}

	/**
	 * Inflates the layout into this FrameLayout, then wires the WebView, the JavaScript bridge and
	 * touch handling; the pager must be looked up before any touch can reach the listener.
	 */
	private void commonInit(Context context) {
		View layout = LayoutInflater.from(context).inflate(R.layout.article_text_webview_layout, this);
		mProgress = layout.findViewById(R.id.progress);
		mWebView = (WebView) layout.findViewById(R.id.webview);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());

		// Exposes jwindow to page scripts; the generated page routes browserNavigate through it,
		// so the name must match the script text built in doInBackground.
		mWebView.addJavascriptInterface(jwindow, "jwindow");
		
		mWebView.setHapticFeedbackEnabled(false);
		mWebView.setLongClickable(false);
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				// Consuming every long press keeps the WebView's own long-press handling from
				// running.
				return true;
			}
		});
		mWebView.setHorizontalScrollBarEnabled(false);

		mPager = (DotPager) findViewById(R.id.pager);
		final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());
		mWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking with 0xff drops the pointer index bits, so a lift of any finger counts;
				// the snap waits 250 ms so a following fling can cancel it.
				if (mIsMultiColumn && (0xff & event.getAction()) == MotionEvent.ACTION_UP) {
					mHandler.sendEmptyMessageDelayed(1, 250);
				}
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!mIsMultiColumn) {
				return false;
			}
			mHandler.removeMessages(1);
			if (velocityX < 0) {
				if (mPagerCurrentPage < mPagerTotalPages - 1) {
					mPagerCurrentPage++;
					mPager.setCurrentItem(mPagerCurrentPage);
					snapToPage();
				}
			} else {
				if (mPagerCurrentPage > 0) {
					mPagerCurrentPage--;
					mPager.setCurrentItem(mPagerCurrentPage);
					snapToPage();
				}
			}
			return true;
		}
	}

	/**
	 * Runs after a finger lift to settle on a page. It computes the target scroll for the current
	 * page, clamped on the last two pages so the view never goes past the content end. If the
	 * WebView is within half a column of that target it snaps back; otherwise it moves one page
	 * toward where the user dragged. For example, target 800, scrollX 300 and column 400 give
	 * diffX 500, so the page index drops by one.
	 */
	private void snapPage() {
		int scrollTo = getWidth() * mPagerCurrentPage;
		if (mPagerCurrentPage == mPagerTotalPages - 2 && scrollTo + getWidth() > mWebViewContentWidth) {
			scrollTo = mWebViewContentWidth - getWidth();
		}
		if (mPagerCurrentPage == mPagerTotalPages - 1 && scrollTo + getWidth() > mWebViewContentWidth) {
			scrollTo = mWebViewContentWidth - getWidth();
		}
		int diffX = scrollTo - mWebView.getScrollX();
		if (Math.abs(diffX) < mColumnWidth / 2) {
			snapToPage();
		} else if (diffX > 0) {
			mPagerCurrentPage--;
			mPager.setCurrentItem(mPagerCurrentPage);
			snapToPage();
		} else if (diffX < 0) {
			mPagerCurrentPage++;
			mPager.setCurrentItem(mPagerCurrentPage);
			snapToPage();
		}
	}

	/**
	 * Only multi-column pages are rebuilt, since column width and page count are derived from the
	 * screen width when the page is built; single-column text reflows by itself.
	 */
	public void updateView() {
		if (mIsMultiColumn) {
			showArticle(mArticle, mImageUrl);
		}
	}

	/**
	 * Only changes the stored scale; callers must call updateFontSize afterwards to redraw the
	 * page.
	 */
	public boolean increaseFontSize() {
		if (mCurrentScale < 5) {
			mCurrentScale++;
			GApp.sInstance.getUserSettings().setTextViewScale(mCurrentScale);
			return true;
		}
		return false;
	}

	public boolean decreaseFontSize() {
		if (mCurrentScale <= 1) {
			return false;
		}
		mCurrentScale--;
		GApp.sInstance.getUserSettings().setTextViewScale(mCurrentScale);
		return true;
	}

	/**
	 * In multi-column mode the whole page is rebuilt, because the scale also picks the column
	 * width cap (480 above scale 3, else 320). Single-column pages just swap the body's scaleN
	 * class in place.
	 */
	public void updateFontSize() {
		if (mIsMultiColumn) {
			showArticle(mArticle, mImageUrl);
		} else {
			runJavascript(String.format("document.body.className = 'scale%s fontset1'", mCurrentScale));
		}
	}

	// Called from page scripts through browserNavigate
	private class Jwindow {
		@android.webkit.JavascriptInterface
		public void call(final String url) {
			mHandler.post(new Runnable() {
				public void run() {
					onCommandCalled(url);
				}
			});
		}
	}

	/**
	 * Rebuilds from the last item given to showText, so showText must have run first or mItem is
	 * null.
	 */
	public void updateRssDescriptionFontSize() {
		showText(mItem);
	}

	/**
	 * Builds a simple page from an RSS item's title, content and publication date. The three
	 * values are encoded on the calling thread before the task starts, so the worker thread reads
	 * only final locals.
	 */
	public void showText(RssFeed.Item item) {
		if (mTask != null) {
			mTask.cancel(true);
		}
		mItem = item;
		final String title = UrlEscapeUtils.getInputParamEncoded(item.getTitle());
		final String descriptionUrl = UrlEscapeUtils.getInputParamEncoded(item.getStoryContent());
		final String publicationDate = UrlEscapeUtils.getInputParamEncoded(item.getPubDate());
		mTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mProgress.setVisibility(View.VISIBLE);
			};

			@Override
			protected void onPostExecute(String data) {
				// A cancelled task's result is dropped. In single-column mode the progress view is
				// hidden here; in multi-column mode it stays visible until the page sends the
				// loaded command, and the pager is shown.
				if (!isCancelled()) {
					mPagerCurrentPage = 0;
					if (!mIsMultiColumn) {
						mProgress.setVisibility(View.GONE);
						mPager.setVisibility(View.GONE);
					} else {
						mPager.setVisibility(View.VISIBLE);
					}

					mWebView.loadDataWithBaseURL("file://" + ResourceUrl.ARTICLE_HTML.getDirectory().getAbsolutePath()
							+ "/", data, "text/html", "utf-8", null);
					// The WebView is redrawn again one second after loading.
					postDelayed(new Runnable() {

						@Override
						public void run() {
							mWebView.invalidate();
						}
					}, 1000);
				}
			};

			@Override
			protected String doInBackground(Void... arg0) {
				StringBuilder template = new StringBuilder();
				// Screen width in density-independent pixels, floored; it also becomes the
				// viewport width.
				int width = (int) Math.floor(getResources().getDisplayMetrics().widthPixels
						/ getResources().getDisplayMetrics().density);
				mColumnWidth = width;
				mIsMultiColumn = false;
				// RSS text goes multi-column on screens wider than 640 dp when SCREEN_SIZE is at
				// least 3.
				if (width > 640 && GlobalConfiguration.SCREEN_SIZE >= 3) {
					mIsMultiColumn = true;
				}
				if (mIsMultiColumn) {
					// Fits as many equal columns as the cap allows and then widens them to fill
					// the screen. For example, 800 dp at scale 2 gives min(400, 320) = 320, 800 /
					// 320 = 2.5, floored to 2, so each column is 400. At 1280 dp the cap stays 320
					// and the result is 4 columns of 320.
					mColumnWidth = (int) Math.floor(width
							/ Math.floor(width / (float) Math.min(width / 2, (mCurrentScale > 3) ? 480 : 320)));
				}
				String langCode = "en";
				template.append("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN' >\n");
				template.append("<HTML lang='" + langCode + "'" + "" + "><head >\n ");
				template.append("<META http-equiv='Content-Type' content='text/html; charset=utf-8'>\n");
				template.append("<meta name='viewport' content='width=" + width
						+ ", initial-scale=1.0, maximum-scale=1.0 user-scalable=no'>\n");
				template.append("<LINK href='html5reset.css' rel='stylesheet' type='text/css'>\n");
				template.append("<LINK href='style-core.css' rel='stylesheet' type='text/css'>\n");
				template.append("<LINK href='style-textview.css' rel='stylesheet' type='text/css'>\n");
				template.append("<LINK href='style-d-android.css' rel='stylesheet' type='text/css'>\n");
				template.append("<LINK href='style-d-android-nofonts.css' rel='stylesheet' type='text/css'>\n");
				template.append("<LINK href='simpleflow.css' rel='stylesheet' type='text/css'>\n");
				template.append("<script type='text/javascript' src='TVScript.js'></script>\n");
				template.append("<script type='text/javascript' src='scripts/nativeCodeAdapter.js'></script >\n");
				template.append("<script type='text/javascript' src='scripts/utils.js'></script>\n");
				template.append("<script type='text/javascript'>\n");
				// Hands the column width and the source and destination element ids to the loaded
				// scripts; iPad is 1 only in multi-column mode.
				template.append("var colflowdef = { columnWidth:'"
						+ mColumnWidth
						+ "', padding:'12', srcelmId: 'colflowsrc', dstelmId: 'flowdst', columnHeight:0, columnClass:'text artText flowcss2' };\n");
				template.append("var iPad=" + (mIsMultiColumn ? 1 : 0) + "\n");
				// Redefines browserNavigate so every page command reaches Jwindow.call.
				template.append("browserNavigate = function( url ){jwindow.call(url);}");
				template.append("</script>\n");
				// Multi-column pages hide both scrollbars because paging is driven by scrollTo
				// from native code; single-column pages scroll vertically.
				if (mIsMultiColumn) {
					template.append("<style>body { overflow-y: hidden; overflow-x: hidden}</style>\n");
				} else {
					template.append("<style>body { overflow-x: hidden}</style>\n");
				}
				template.append("<style>.art-byline .art-author, .art-byline .art-source, .art-byline .art-date, .art-byline .art-page {\n"
						+ "	background:none;\n" + "	padding-left:0px;\n" + "}\n"
						+ "\n"
						+ ".art-byline  span.icon {\n"
						+ "	display:inline-block;\n"
						+ "	width:16px;height:16px;\n"
						+ "	background:url(images/pd10-theme.png) no-repeat;\n"
						+ "	border:0px none;\n"
						+ "	vertical-align: text-bottom;\n"
						+ "}\n"
						+ ".art-byline .art-author span.icon {\n"
						+ "	background-position: -187px 4px;\n"
						+ "}\n"
						+ ".art-byline .art-source span.icon {\n"
						+ "	background-position: -171px -21px;\n"
						+ "}\n"
						+ ".art-byline .art-date span.icon {\n"
						+ "	background-position: -153px -46px;\n"
						+ "}\n"
						+ ".art-byline .art-page span.icon {\n"
						+ "	background-position: -137px -71px;\n" + "}</style>");
				template.append("</head>\n");
				template.append("<body class='scale" + mCurrentScale + " fontset1' style='padding:"
						+ (mIsMultiColumn ? "0px" : "20px") + "' onscroll='onScroll(this)'>\n");
				template.append("<article id='mainDiv' style='%@' class='art " + (mIsMultiColumn ? "art-t2" : "")
						+ "'>\n");
				if (mIsMultiColumn) {
					// In multi-column mode a very wide destination container holds the columns
					// side by side, and the source block is hidden.
					template.append("<div id='flowdst' style='width:50000px'><div id='flowdst1' style='float:left'></div></div>");
				}
				template.append("<div id='colflowsrc' style='" + (mIsMultiColumn ? "visibility:hidden" : "")
						+ "'>\n");

				// header
				template.append("<div id='divheader'><header><hgroup>");
				template.append("<h1>" + title + "</h1>");
				template.append("</hgroup>");
				template.append("<ul class='art-byline'>");
				// The encoded date is placed straight inside the byline list, not wrapped in an
				// li.
				template.append(publicationDate);
				template.append("</ul>");
				template.append("</header></div>");

				// text
				template.append("<div id='flow'>");
				template.append("<div attr1='1' ><p>" + descriptionUrl + "</p></div>");

				template.append("</div>");
				template.append("</div></article></body></HTML>");
				return template.toString();
			}
		};
		mTask.execute();
	}

	/**
	 * Same flow as showText, but the page carries the article's language, direction, byline,
	 * images and text lines; imageUrl is the base for each image's src.
	 */
	public void showArticle(final Article article, final String imageUrl) {
		if (mTask != null) {
			mTask.cancel(true);
		}
		mArticle = article;
		mImageUrl = imageUrl;
		mTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mProgress.setVisibility(View.VISIBLE);
			};

			@Override
			protected void onPostExecute(String data) {
				if (!isCancelled()) {
					mPagerCurrentPage = 0;
					if (!mIsMultiColumn) {
						mProgress.setVisibility(View.GONE);
						mPager.setVisibility(View.GONE);
					} else {
						mPager.setVisibility(View.VISIBLE);
					}

					mWebView.loadDataWithBaseURL("file://" + ResourceUrl.ARTICLE_HTML.getDirectory().getAbsolutePath()
							+ "/", data, "text/html", "utf-8", null);
					postDelayed(new Runnable() {

						@Override
						public void run() {
							mWebView.invalidate();
						}
					}, 1000);
				}
			};

			@Override
			protected String doInBackground(Void... arg0) {
				StringBuilder template = new StringBuilder();
				int width = (int) Math.floor(getResources().getDisplayMetrics().widthPixels
						/ getResources().getDisplayMetrics().density);
				mColumnWidth = width;
				mIsMultiColumn = false;
				// Articles need a screen wider than 640 dp, a SCREEN_SIZE above 3 and a
				// left-to-right issue to go multi-column; right-to-left issues always render as a
				// single column with dir set to rtl.
				if (width > 640 && !mArticle.getIssue().isRightToLeft() && GlobalConfiguration.SCREEN_SIZE > 3) {
					mIsMultiColumn = true;
				}
				if (mIsMultiColumn) {
					mColumnWidth = (int) Math.floor(width
							/ Math.floor(width / (float) Math.min(width / 2, (mCurrentScale > 3) ? 480 : 320)));
				}

				template.append("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN' >\n");
				template.append("<HTML lang='" + mArticle.getIssue().getLanguageCode() + "'"
						+ ((mArticle.getIssue().isRightToLeft()) ? "dir = 'rtl'" : "") + "><head >\n ");
				template.append("<META http-equiv='Content-Type' content='text/html; charset=utf-8'>\n");
				template.append("<meta name='viewport' content='width=" + width
						+ ", initial-scale=1.0, maximum-scale=1.0 user-scalable=no'>\n");
				template.append("<LINK href='html5reset.css' rel='stylesheet' type='text/css'>\n");
				template.append("<LINK href='style-core.css' rel='stylesheet' type='text/css'>\n");
				template.append("<LINK href='style-textview.css' rel='stylesheet' type='text/css'>\n");
				template.append("<LINK href='style-d-android.css' rel='stylesheet' type='text/css'>\n");
				template.append("<LINK href='style-d-android-nofonts.css' rel='stylesheet' type='text/css'>\n");
				template.append("<LINK href='simpleflow.css' rel='stylesheet' type='text/css'>\n");
				template.append("<script type='text/javascript' src='TVScript.js'></script>\n");
				template.append("<script type='text/javascript' src='scripts/nativeCodeAdapter.js'></script >\n");
				template.append("<script type='text/javascript' src='scripts/utils.js'></script>\n");
				template.append("<script type='text/javascript'>\n");
				template.append("var colflowdef = { columnWidth:'"
						+ mColumnWidth
						+ "', padding:'12', srcelmId: 'colflowsrc', dstelmId: 'flowdst', columnHeight:0, columnClass:'text artText flowcss2' };\n");
				template.append("var iPad=" + (mIsMultiColumn ? 1 : 0) + "\n");
				template.append("browserNavigate = function( url ){jwindow.call(url);}");
				template.append("</script>\n");
				if (mIsMultiColumn) {
					template.append("<style>body { overflow-y: hidden; overflow-x: hidden}</style>\n");
				} else {
					template.append("<style>body { overflow-x: hidden}</style>\n");
				}
				template.append("<style>.art-byline .art-author, .art-byline .art-source, .art-byline .art-date, .art-byline .art-page {\n"
						+ "	background:none;\n" + "	padding-left:0px;\n" + "}\n"
						+ "\n"
						+ ".art-byline  span.icon {\n"
						+ "	display:inline-block;\n"
						+ "	width:16px;height:16px;\n"
						+ "	background:url(images/pd10-theme.png) no-repeat;\n"
						+ "	border:0px none;\n"
						+ "	vertical-align: text-bottom;\n"
						+ "}\n"
						+ ".art-byline .art-author span.icon {\n"
						+ "	background-position: -187px 4px;\n"
						+ "}\n"
						+ ".art-byline .art-source span.icon {\n"
						+ "	background-position: -171px -21px;\n"
						+ "}\n"
						+ ".art-byline .art-date span.icon {\n"
						+ "	background-position: -153px -46px;\n"
						+ "}\n"
						+ ".art-byline .art-page span.icon {\n"
						+ "	background-position: -137px -71px;\n" + "}</style>");
				template.append("</head>\n");
				template.append("<body class='scale" + mCurrentScale + " fontset1' style='padding:"
						+ (mIsMultiColumn ? "0px" : "20px") + "' onscroll='onScroll(this)'>\n");
				template.append("<article id='mainDiv' style='%@' class='art " + (mIsMultiColumn ? "art-t2" : "")
						+ "'>\n");
				if (mIsMultiColumn) {
					template.append("<div id='flowdst' style='width:50000px'><div id='flowdst1' style='float:left'></div></div>");
				}
				template.append("<div id='colflowsrc' style='" + (mIsMultiColumn ? "visibility:hidden" : "")
						+ "'>\n");

				// header
				Issue issue = mArticle.getIssue();
				template.append("<div id='divheader'><header><hgroup>");
				if (mArticle.getTitle() != null && mArticle.getTitle().getText() != null) {
					template.append("<h1>" + mArticle.getTitle().getText() + "</h1>");
				}
				if (mArticle.getSubtitle() != null && mArticle.getSubtitle().getText() != null) {
					template.append("<h2>" + mArticle.getSubtitle().getText() + "</h2>");
				}
				template.append("</hgroup>");
				template.append("<ul class='art-byline'>");
				// Source line is the issue title and its library item's country; the date line
				// uses day/month/four-digit year.
				template.append("<li class='art-source'><span class=\"icon\"></span>" + issue.getTitle() + ", "
						+ issue.getMyLibraryItem().getCountry() + "</li>");
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				template.append("<li class='art-date'><span class=\"icon\"></span>" + sdf.format(issue.getDate())
						+ "</li>");
				template.append("<li class='art-page'><span class=\"icon\"></span>" + mArticle.getPage().getName()
						+ "</li>");
				if (mArticle.getByline() != null && mArticle.getByline().getText() != null) {
					template.append("<li class='art-author'><span class=\"icon\"></span>" + mArticle.getByline().getText()
							+ "</li>");
				}
				template.append("</ul>");
				template.append("</header></div>");

				// text
				template.append("<div id='flow'>");

				// images
				if (!isCancelled() && mArticle.getImages() != null) {
					for (Image img : mArticle.getImages()) {
						template.append("<div class='art-pic'>");
						template.append("<a>");
						// Each image's src is imageUrl plus a query built by
						// ArticleUtils.formatUrl, and its id is derived from the region GUID.
						String imageText = imageUrl + "?" + ArticleUtils.formatUrl(img);
						template.append(String.format(
								"<img src='%s' width='%s' height='%s' id='img%s_local'/>",
								imageText, 
								img.getRect().width, img.getRect().height, img.getRegionGuid()));
						if (img.getByline() != null && img.getByline().getText() != null) {
							template.append("<em>" + img.getByline().getText() + "</em>");
						}
						template.append("</a>");
						if (img.getCaption() != null && img.getCaption().getText() != null) {
							template.append("<figcaption><strong>" + img.getCaption().getText()
									+ "</strong></figcaption>");
						}
						template.append("</div>");
					}
				}

				if (!isCancelled()) {
					try {
						// Each text line becomes its own paragraph block; if reading the lines
						// throws IOException, the page still loads with its header and images but
						// without body text.
						for (String line : mArticle.getTextLines()) {
							template.append("<div attr1='1' ><p>" + line + "</p></div>");
						}
					} catch (IOException e) {
					}
				}
				template.append("</div>");
				template.append("</div></article></body></HTML>");
				return template.toString();
			}
		};
		mTask.execute();
	}

	/**
	 * Returns a cached JPEG crop of one article image, named issue_article_region_100 under the
	 * issue cache directory. It returns null when the image or its rect is null, and the File even
	 * when writing failed. On a cache miss it opens the issue's pages zip and takes the first
	 * entry found among pN.jpg, pN.png and pN_bg.jpg.
	 */
	private File createImage(Article art, Image img) {
		MyLibraryItem ml = art.getIssue().getMyLibraryItem();
		File f = null;
		if (img != null && img.getRect() != null) {
			File cacheDir = new File(art.getIssue().getCacheDir(), "/article_html_image");
			cacheDir.mkdirs();
			f = new File(cacheDir, String.format("%s_%s_%s_%s", art.getIssue().getId(),
					art.getArticleId(), img.getRegionGuid(), 100));
			if (!f.exists()) {
				try {
					ZipFile zf = null;
					BufferedInputStream zfis = null;
					Bitmap bm = null;
					try {
						int imagePage = img.getPage().getNumber();
						ZipEntry ze = null;
							if (zf == null) {
								zf = new ZipFile(ml.getPagesFile());
								ze = zf.getEntry("p" + imagePage + ".jpg");
								if (ze == null) {
									ze = zf.getEntry("p" + imagePage + ".png");
									if (ze == null) {
										ze = zf.getEntry("p" + imagePage + "_bg.jpg");
									}
								}
							}
						zfis = new BufferedInputStream(zf.getInputStream(ze));
						BitmapDrawable bmd = (BitmapDrawable) BitmapDrawable.createFromStream(zfis, "bg_"
								+ imagePage);
						bm = bmd.getBitmap();
					} finally {
						if (zfis != null) {
							try {
								zfis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (zf != null) {
							try {
								zf.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// Scales page coordinates to bitmap pixels: a 1200-pixel-wide bitmap of a page
					// whose rect is 600 wide gives scale 2. The crop rect is then clamped inside
					// the bitmap so createBitmap gets valid bounds.
					float scale = (float) bm.getWidth() / img.getPage().getRect().width;
					RectF r = img.getRect().getRectF(scale);
					if (r.right > bm.getWidth()) {
						r = new RectF(r.left, r.top, bm.getWidth(), r.bottom);
					}
					if (r.bottom > bm.getHeight()) {
						r = new RectF(r.left, r.top, r.right, bm.getHeight());
					}
					if (r.left < 0) {
						r.left = 0;
					}
					if (r.top < 0) {
						r.top = 0;
					}
					Bitmap b = Bitmap.createBitmap(bm, (int) r.left, (int) r.top, (int) r.width(),
							(int) r.height());
					// The full page bitmap is recycled as soon as the crop exists, to free memory
					// before compressing.
					bm.recycle();
					bm = null;
					FileOutputStream fos = new FileOutputStream(f);
					try {
						b.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						b.recycle();
						b = null;
					} finally {
						fos.close();
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return f;
	}

	/**
	 * Handles commands sent from the page as call?cmd=... URLs; other URLs are ignored. loaded
	 * hides the progress view and asks the page for its scroll width, which comes back as a
	 * dimensions command.
	 */
	private void onCommandCalled(String url) {
		if (url.contains("call?")) {
			Hashtable<String, String> params = FileUtil.getUrlParams(url);
			String cmd = params.remove("cmd");
			if ("loaded".equals(cmd)) {
				mProgress.setVisibility(View.GONE);
				runJavascript("browserNavigate('call?cmd=dimensions&width='+document.getElementsByTagName('html')[0].scrollWidth);");
			} else if ("dimensions".equals(cmd)) {
				// Converts the page's CSS-pixel width to physical pixels, for example 1250 at
				// density 2.0 gives 2500, so it can be compared with getWidth().
				mWebViewContentWidth = (int) (Integer.parseInt(params.get("width")) * getResources().getDisplayMetrics().density);
				initPager();
			}
		}
	}

	private void initPager() {
		// Each page is one view width: content 2500 and width 800 give ceil(3.125) = 4 pages, the
		// last one partly empty.
		mPagerTotalPages = (int) Math.ceil(mWebViewContentWidth / (float) getWidth());
		mPager.initView(mPagerTotalPages, mPagerCurrentPage);
	}

	private void runJavascript(String js) {
		if (!TextUtils.isEmpty(js)) {
			try {
				// Runs script by loading a javascript: URL; empty input is a no-op and any failure
				// is only printed.
				mWebView.loadUrl(String.format("javascript:%s", js));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Animates to the current page index. On the last two pages the target is clamped to content
	 * width minus view width: with content 2500 and width 800, page 3 would scroll to 2400 but
	 * ends at 1700, while page 2 stays at 1600 because 2400 does not pass 2500.
	 */
	private void snapToPage() {
		int scrollTo = getWidth() * mPagerCurrentPage;
		if (mPagerCurrentPage == mPagerTotalPages - 2 && scrollTo + getWidth() > mWebViewContentWidth) {
			scrollTo = mWebViewContentWidth - getWidth();
		}
		if (mPagerCurrentPage == mPagerTotalPages - 1 && scrollTo + getWidth() > mWebViewContentWidth) {
			scrollTo = mWebViewContentWidth - getWidth();
		}
		mWebView.startAnimation(new ScrollAnimation(scrollTo));
	}

	/**
	 * Moves the WebView by calling scrollTo on each frame instead of translating the view, so the
	 * scroll position the snap code reads stays accurate.
	 */
	private class ScrollAnimation extends Animation {

		private int mFromXValue = 0;
		private int mToXValue = 0;
		private final float mFromXDelta;
		private final float mToXDelta;

		/**
		 * Captures the start scroll at creation, so the animation runs from wherever the user left
		 * the page; it lasts 500 ms with deceleration. ABSOLUTE resolveSize returns the given
		 * values unchanged.
		 */
		public ScrollAnimation(int scrollTo) {
			mToXValue = scrollTo;
			mFromXValue = mWebView.getScrollX();
			setInterpolator(new DecelerateInterpolator());
			setDuration(500);
			mFromXDelta = resolveSize(ABSOLUTE, mFromXValue, getWidth(), mWebViewContentWidth);
			mToXDelta = resolveSize(ABSOLUTE, mToXValue, getWidth(), mWebViewContentWidth);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float dx = mFromXDelta;
			if (mFromXDelta != mToXDelta) {
				dx = mFromXDelta + ((mToXDelta - mFromXDelta) * interpolatedTime);
			}

			// Vertical scroll is forced to 0 on each frame; multi-column pages are laid out only
			// horizontally.
			mWebView.scrollTo((int) dx, 0);
		}

	}
}
