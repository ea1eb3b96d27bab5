/*
 * A compound view that holds an article WebView and a page-view preview control, both driven by a
 * controller. The constructor inflates the layout and configures the WebView. init builds the
 * controller, and handing it to setArticleController starts loading. On detach, the controller is
 * recycled and the WebView is blanked and released.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.pageslider.PageSliderHTMLPreview;

public class ArticleHtmlWebView extends LinearLayout {
	public WebView mWebView;
	public final PageSliderHTMLPreview article_html_preview;
	private ArticleHtmlController mController;
	
	public ArticleHtmlWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflating into this view attaches the layout's children to it, so the findViewById calls
		// below can find them.
		LayoutInflater.from(context).inflate(R.layout.article_html_webview_layout, this);
		
		mWebView = (WebView) findViewById(R.id.article_html_webView);
		WebSettings webSettings = mWebView.getSettings();
		// JavaScript and DOM storage are turned on for the pages the controller loads into this
		// WebView.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		mWebView.setBackgroundColor(Color.WHITE);
		
		article_html_preview = (PageSliderHTMLPreview) findViewById(R.id.article_html_preview);
		article_html_preview.setText(context.getString(R.string.btn_text_page_view));
	}
	
	public void init(MyLibraryItem item, Issue currentIssue, ArticleHtmlController.Listener listener, ArticleHtmlController.Mode mode) {
		mWebView.setDrawingCacheEnabled(true);
		ArticleHtmlController generator = 
			new ArticleHtmlController(mWebView, article_html_preview, item, currentIssue, mode);	
		generator.setListener(listener);
		
		// Going through the setter, rather than assigning the field, is what starts the first
		// load.
		setArticleController(generator);	
	}
	
	public ArticleHtmlController getArticleController() {
		return mController;
	}
	
	/**
	 * A non-null controller has invokeStartLoad called at once; passing null only clears the
	 * reference.
	 */
	public void setArticleController(ArticleHtmlController articleController) {
		this.mController = articleController ;
		if (mController != null)
			mController.invokeStartLoad();
		
	}
	
	@Override
	public void onDetachedFromWindow() {
		if (mController != null) {
			// The controller is recycled before the WebView is cleared, and both references are
			// then set to null.
			mController.recycle();
			mController = null;
		}

		if (mWebView != null) {
			mWebView.setWebViewClient(null);
			// Loading an empty page replaces the article content before the WebView reference is
			// dropped.
			mWebView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
			mWebView = null;
		}
		
		super.onDetachedFromWindow();
	}
}
