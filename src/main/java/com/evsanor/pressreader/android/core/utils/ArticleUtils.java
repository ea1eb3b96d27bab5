/*
 * Builds shareable forms of an article: plain text for the system clipboard, a JSON object with
 * the article's text blocks and images, and cropped JPEG files of article images cached on disk.
 * Image URLs in the JSON either append formatUrl's artId/regid query to a caller-given base URL or
 * point at a thumbnail server. loadImage reads such a query back, finds the article and image in
 * the issue and passes them to createImage. createImage renders the crop from the PDF document at
 * scale 400, or otherwise from page bitmaps in the issue's zoom or pages archive. Application
 * services and configuration are all reached through GApp.sInstance.
 */
package com.evsanor.pressreader.android.core.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.JsonRequestHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;

import ep.odyssey.PdfDocumentController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleUtils {
	public static void copyClipDataArticle(Article article) {
		StringBuilder clipData = new StringBuilder();
		String copiedToClipboard = "";
		if(article.getTitle() != null && article.getTitle().getText() != null){
			copiedToClipboard = article.getTitle().getText();
			clipData.append(copiedToClipboard);
			clipData.append("\n");
		}
		if(article.getByline() != null){
			clipData.append(article.getByline().getText());
			clipData.append("\n");
		}
		
		if(article.getCopyright() != null){
			clipData.append(article.getCopyright().getText());
			clipData.append("\n");
		}

		clipData.append(article.getIssue().getTitle());
		clipData.append("\n");

		// The pattern gives an unpadded day, the full month name and a four-digit year, in the
		// default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
		clipData.append(sdf.format(article.getIssue().getDate()));
		clipData.append("\n");
		clipData.append("\n");
		
		// The annotation ends with ". " and no newline, so the first body line follows it on the
		// same line.
		if(article.getAnnotation() != null){
			clipData.append(article.getAnnotation().getText());
			clipData.append(". ");
		}
		

		try {
			List<String> intermediate_result = article.getTextLines(true, false);
			for (String string : intermediate_result) {
				clipData.append(string);
				clipData.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String copyright = String.format(GApp.sInstance.getAppConfiguration()
				.getCopyright(), Calendar.getInstance().get(Calendar.YEAR));
		if (!com.evsanor.pressreader.android.model.Extensions.isNullOrEmpty(copyright)) {
			clipData.append("\n");
			clipData.append("\n");
			clipData.append(copyright);
		}
		// Above API level 10 the content ClipboardManager with a ClipData is used; older levels
		// fall back to the text ClipboardManager.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			android.content.ClipboardManager clipboard_api11 = (android.content.ClipboardManager) GApp.sInstance
					.getSystemService(GApp.CLIPBOARD_SERVICE);
			android.content.ClipData clip_api11 = android.content.ClipData
					.newPlainText(copiedToClipboard, clipData.toString());
			clipboard_api11.setPrimaryClip(clip_api11);
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) GApp.sInstance
					.getSystemService(GApp.CLIPBOARD_SERVICE);
			clipboard.setText(clipData.toString());
		}
		Toast.makeText(GApp.sInstance, R.string.copied_to_clipboard,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * A JSONException stops filling at that point, and the partly filled object is still returned.
	 * Text lines come from every linked article, with this article's position and length recorded
	 * separately.
	 */
	public static JSONObject articleToJSON(Article article, String imageUrl) {
		Issue issue = article.getIssue();
		JSONObject json = new JSONObject();

		try {			
			json.put("Uid", article.getArticleId());
			json.put("Id", article.getRegionId());
			// This second put replaces the region id stored just above: the long article id is
			// used when it is non-empty, otherwise the region id.
			json.put("Id", android.text.TextUtils.isEmpty(article.getLongArticleId())?article.getRegionId():article.getLongArticleId());
			if (article.getByline() != null) {
				json.put("Byline", article.getByline().getText());
			}
			if (article.getSubtitle() != null) {
				json.put("Subtitle", article.getSubtitle().getText());
			}
			if (article.getCopyright() != null) {
				json.put("copyright", article.getCopyright().getText());
			}
			if (article.getAnnotation() != null) {
				json.put("annotation", article.getAnnotation().getText());
			}
			json.put("Rate", article.getRate());
			json.put("PostsCount", article.getCommentsCount());
			json.put("LikeItVotes", article.getVoteLikeCount());
			json.put("HateItVotes", article.getVoteHateCount());

			json.put("Page", article.getPage().getNumber());
			json.put("Language", issue.getLanguageCode());
			json.put("OriginalLanguage", issue.getLanguageCode());
			json.put("isDetailed", 1);
			JSONObject issue_json = new JSONObject();
			issue_json.put("Id", article.getIssue().getId());
			// Radio support is written as 1 or 0 rather than as a boolean.
			issue_json.put("isRadioAvailable", article.getIssue().getMyLibraryItem().isRadioSupported()?1:0);
			issue_json.put("mid", article.getIssue().getMyLibraryItem().getMessageId());
			issue_json.put("Title", article.getIssue().getTitle());
			json.put("Issue", issue_json);

			if(article.getTitle() != null && article.getTitle().getText()!=null)json.put("Title", article.getTitle().getText());
			else json.put("Title", "");
			json.put("ArticleId", article.getBaseRegionId());

			JSONArray jBlocks = new JSONArray();

			List<String> article_lines;
			// StartBlockIdx is the index in Blocks of this article's first line. i counts lines
			// over all linked articles, so if a three-line article comes first, this article
			// starts at index 3.
			int StartBlockIdx = 0;
			int CurrentTextLength = 0;
			int i = 0;
			List<Article> articles_list = article.buildLinkedArticlesList(true);			
			for (Article articleFromAll : articles_list) {
				// i is read before this article's lines are added, so it marks the index of its
				// first block.
				if(articleFromAll.getArticleId().equals(article.getArticleId()) && StartBlockIdx == 0)StartBlockIdx = i;
				
				try {					
					article_lines = articleFromAll.getTextLines(false, true);
					for (String string : article_lines) {
						jBlocks.put(string);
						if (articleFromAll.getArticleId().equals(article.getArticleId())) {
							CurrentTextLength += string.length();
						}
						i++;
					}		
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			json.put("Blocks", jBlocks);

			// Lengths under 10 are reported as 0: a total of 7 characters gives 0, while 10 gives
			// 10.
			json.put("CurrentTextLength", CurrentTextLength < 10 ? 0
					: CurrentTextLength);
			json.put("StartBlockIdx", StartBlockIdx);

			// Set only when this article continues from another article whose page is known.
			if (article.getArticleLinkFrom() != null
					&& article.getArticleLinkFrom().getArticle() != null
					&& article.getArticleLinkFrom().getArticle().getPage() != null) {

				Page p = article.getArticleLinkFrom().getArticle().getPage();
				json.put("ContinuedFromPage", p.getNumber());
				json.put("ContinuedFromPageName", p.getName());
			}

			// The thumbnail server is looked up only when no base URL is given, and only the first
			// listed server is used.
			String serverUrl=null;
			if(TextUtils.isEmpty(imageUrl)){
				List<String> serverUrls = PRRequests.getThumbnailUrls(issue
						.getMyLibraryItem().getServiceName());
				if (serverUrls != null && !serverUrls.isEmpty()) {
					serverUrl = serverUrls.get(0);
				}
			}
			
			JSONArray images = new JSONArray();
			List<Image> article_image_list = article.getImages();
			// Images without a rect are left out. Id is j + 1, the 1-based position in the full
			// image list, so skipped images leave gaps: keeping indices 0 and 2 gives Ids 1 and 3.
			if (article_image_list != null && article_image_list.size() > 0) {
				for (int j = 0; j < article_image_list.size(); j++) {
					Image image = article_image_list.get(j);
					if (image.getRect() != null) {
						JSONObject json_image = new JSONObject();
						if (!TextUtils.isEmpty(imageUrl))
							json_image.put("Url",
									new StringBuilder().append(imageUrl).append("?").append(formatUrl(image)).toString());
						else {
							// Without a base URL, an image is dropped when the network is down,
							// offline mode is on, or no thumbnail server was found.
							if (!NetworkConnectionChecker.isNetworkAvailable() || GApp.sInstance.getAppConfiguration().isOfflineMode())
								continue;
							if (TextUtils.isEmpty(serverUrl))
								continue;
						
							json_image.put(
									"Url",
									String.format(
											"%s?regionguid=%s&file=%s",
											serverUrl,
											image.getRegionGuid(),
											issue.getMyLibraryItem()
													.getIssueId()));
						}
						json_image.put("Id", j + 1);
						json_image.put("Width", image.getRect().width );
						json_image.put("Height", image.getRect().height);
						json_image.put("Text", (image.getCaption() != null ? image
								.getCaption().getText() : ""));
						json_image.put("Byline", (image.getByline() != null ? image
								.getByline().getText() : ""));

						images.put(json_image);
					}
				}
			}
			json.put("Images", images);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return json;
	}

	@SuppressWarnings("deprecation")
	public static void copyClipData(String data) {
		String copiedToClipboard;

		String copyright = String.format(GApp.sInstance.getAppConfiguration().getCopyright(), Calendar.getInstance().get(
				Calendar.YEAR));
		if (!com.evsanor.pressreader.android.model.Extensions.isNullOrEmpty(copyright)) {
			data+="\n\n";
			data+=copyright;
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			android.content.ClipboardManager clipboard_api11 = (android.content.ClipboardManager) GApp.sInstance
					.getSystemService(GApp.CLIPBOARD_SERVICE);

			copiedToClipboard = GApp.sInstance
					.getString(R.string.copied_to_clipboard);

			android.content.ClipData clip_api11 = android.content.ClipData
					.newPlainText(copiedToClipboard, data);
			clipboard_api11.setPrimaryClip(clip_api11);
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) GApp.sInstance
					.getSystemService(GApp.CLIPBOARD_SERVICE);

			clipboard.setText(data);
		}

		Toast.makeText(GApp.sInstance, R.string.copied_to_clipboard,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Requests the article info for the given id from the articles/GetArticleInfo endpoint and
	 * returns whatever the helper's sendRequest gives back.
	 */
	public static JSONObject requestArticleInfo(String articleId) {
		
		JsonRequestHelper helper = new JsonRequestHelper("articles/"
				+ "GetArticleInfo?articleid=" + articleId);
		return helper.sendRequest();
	}



	/**
	 * Crops the image's region out of its page and writes it as JPEG to a cache file named
	 * issueId_articleId_regionGuid_scale, where any scale other than 400 is written as 100. An
	 * existing file is returned without rendering. Errors are printed, not thrown, so the returned
	 * File may not exist; null comes back only for a null image or rect.
	 */
	public static File createImage(PdfDocumentController pdfController,Object pdfControllerLock, Image image, int scale) {
		if (image != null && image.getRect() != null) {
			Article article = image.getArticle();
			Page p = image.getPage();
			File articleImageFile = null;
			File webServerImagePath = new File(article.getIssue()
					.getCacheDir(), "issue" + "/" + p.getIssue().getId()
					+ "/" + "article_html_image");

			webServerImagePath.mkdirs();
			articleImageFile = new File(webServerImagePath, String.format(
					"%s_%s_%s_%s", p.getIssue().getId(), article.getArticleId(),
					image.getRegionGuid(), scale == 400 ? 400 : 100));
			FileOutputStream out = null;
			if (!articleImageFile.exists()) {
				try {
					int pageNumber = image.getPage().getNumber();

					Bitmap postBg = null;
					// At scale 400 with PDF support, the slice is rendered at four times the rect
					// size: a 100x50 rect gives a 400x200 RGB_565 bitmap. This path returns early
					// once a non-empty file has been written.
					if (scale == 400) {
						if(pdfController!=null && GApp.sInstance.isPDFSupported() && image.getPage().getIssue().getMyLibraryItem().hasPdf()){
							float sampleSize = 4f;
							postBg = Bitmap.createBitmap(
									(int) (image.getRect().width * sampleSize),
									(int) (image.getRect().height* sampleSize),
									Bitmap.Config.RGB_565);
							
							pdfController.getDocument()
								.renderPageSliceToBitmap(postBg, pageNumber,
										Math.max(0, (int) (image.getRect().x * sampleSize)), 
										Math.max(0,(int) (image.getRect().y * sampleSize)), 
										image.getRect().width, 
										image.getRect().height, 
										sampleSize, sampleSize);
							out  = new FileOutputStream(articleImageFile);
							try{
								postBg.compress(Bitmap.CompressFormat.JPEG, 80, out);
								postBg.recycle();
							}finally{
								out.close();
								out  = null;
							}
							if(articleImageFile.exists() && articleImageFile.length() > 0){
								return articleImageFile;
							}
						} else
							postBg = PageBitmapLoader.loadBitmap(article.getIssue().getMyLibraryItem().getZoomsFile(), "p" + pageNumber + "_bg.jpg");
					}

					// Falls back to the pages archive, trying p<n>.jpg, then p<n>.png, then
					// p<n>_bg.jpg.
					if (postBg == null) {
						ZipFile file = new ZipFile(article.getIssue().getMyLibraryItem().getPagesFile());
						ZipEntry postImageEntry = file.getEntry("p" + pageNumber + ".jpg");
						if (postImageEntry == null) {
							postImageEntry = file.getEntry("p" + pageNumber + ".png");
							if (postImageEntry == null) {
								postImageEntry = file.getEntry("p" + pageNumber + "_bg.jpg");
							}
						}
						
						BufferedInputStream postIn = null, postFgIn = null;
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							// A mutable decode from Honeycomb on lets the foreground be drawn
							// straight onto it; otherwise a mutable copy is made below.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								options.inMutable = true;
							}
							
							postIn = new BufferedInputStream(file.getInputStream(postImageEntry));
							postBg = BitmapFactory.decodeStream(postIn, null, options);
							
							// If a p<n>_fg.png layer exists it is drawn over the background. A
							// failure there, including running out of memory, leaves the
							// background alone.
							ZipEntry postFgEntry = file.getEntry("p" + pageNumber + "_fg.png");
							if (postFgEntry != null) {
								if (!postBg.isMutable()) {
									Bitmap old = postBg;
									postBg = postBg.copy(Bitmap.Config.RGB_565, true);
									old.recycle();
								}
								// Draw the foreground layer over the page background
								try {
									postFgIn = new BufferedInputStream(file.getInputStream(postFgEntry));
									Canvas canvas = new Canvas(postBg);
									canvas.drawBitmap(BitmapFactory.decodeStream(postFgIn), 0, 0, null);
								} catch (Exception e) {
									e.printStackTrace();
								} catch (OutOfMemoryError e1) {
									e1.printStackTrace();
								} finally {
									try {
										if (postFgIn != null) {
											postFgIn.close();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						} finally {
							// The stream and the zip archive are closed whether decoding succeeded
							// or not.
							if (postIn != null) {
								try {
									postIn.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if(file != null){
								try {
									file.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// The factor maps page coordinates to bitmap pixels: a 2000-pixel-wide bitmap
					// for a page 1000 units wide gives 2.0, and getRectF receives that factor.
					float postScaleGlobal = (float) postBg.getWidth()
							/ image.getPage().getRect().width;
					RectF rect = image.getRect().getRectF(postScaleGlobal);
					// The rect is clamped to the bitmap's right and bottom edges and then to zero
					// on the left and top, so the crop passed to createBitmap stays inside the
					// source.
					if (rect.right > postBg.getWidth()) {
						rect = new RectF(rect.left, rect.top, postBg.getWidth(),
								rect.bottom);
					}

					if (rect.bottom > postBg.getHeight()) {
						rect = new RectF(rect.left, rect.top, rect.right,
								postBg.getHeight());
					}

					if (rect.left < 0) {
						rect.left = 0;
					}
					if (rect.top < 0) {
						rect.top = 0;
					}

					// The source bitmap is recycled once the crop is taken, and the crop is
					// recycled after it is compressed at JPEG quality 80.
					Bitmap imageBitmapTemp = Bitmap.createBitmap(postBg,
							(int) rect.left, (int) rect.top, (int) rect.width(),
							(int) rect.height());
					postBg.recycle();

					out = new FileOutputStream(articleImageFile);
					try {
						imageBitmapTemp.compress(Bitmap.CompressFormat.JPEG, 80,
								out);
						imageBitmapTemp.recycle();
					} finally {
						out.close();
						out = null;
					}

				} catch (OutOfMemoryError error) {
					error.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return articleImageFile;
		}
		return null;
	}

	/**
	 * Produces the query "artId=<article id>&regid=<region guid>", which loadImage parses to find
	 * the image again.
	 */
	public static String formatUrl(Image image) {
		return String.format("artId=%s&regid=%s", image.getArticle().getArticleId(), image.getRegionGuid());
	}
	
	/**
	 * Returns null unless the URL has both artId and regid. scale defaults to 100 when absent, and
	 * a non-numeric scale throws NumberFormatException from parseInt.
	 */
	public static File loadImage(PdfDocumentController pdfController,Object pdfControllerLock,
	        Issue issue, String urlString) {
		Hashtable<String, String> getParams = HttpLocalWebServerBase.getUrlParams(urlString);
		File file = null;
		if (getParams.containsKey("regid") && getParams.containsKey("artId")) {
			String articleId = getParams.get("artId");
			String regid = getParams.get("regid");
			int scale = 100;
			if (getParams.containsKey("scale")) {
				scale = Integer.parseInt(getParams.get("scale"));
			}
			Article article = issue.getArticleById(articleId);
			Image image = article.getImageByRegionId(regid);

			file = createImage(pdfController, pdfControllerLock, image, scale);
		}
		return file;
	}
}
