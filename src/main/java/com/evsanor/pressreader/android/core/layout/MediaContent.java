/*
 * Builds media hotspot objects for a page and draws them. Loader hooks listeners onto a caller's
 * SAX element; when that element ends, it parses a media_<id>.xml entry from the issue zip. That
 * entry's panel either carries a video reference directly or names a mediaContent_<refId>.xml
 * entry, which in turn points to a descriptor XML fetched from the media service whose thumbnail,
 * file and url children complete the current item. Finished items collect in a list read by
 * getContent. Drawing, image caching and the signed query string for web-view links are static
 * helpers shared by both sides.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Base64;
import android.util.Xml;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.AccountStatus;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.PurchasedBundleCid;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.cipher.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class MediaContent 
{
	/**
	 * All nested listeners share these fields; every nested parse runs synchronously inside the
	 * callback that starts it, so mContentItem still refers to the item begun at the outer
	 * element's start.
	 */
	public static class Loader {
		public static final String MEDIASERVICE = "http://media-download.example/mediaservice/";
		
		private static final String MEDIA_CONTENT_PREFFIX = "mediaContent_";
		private static final String MEDIA_PREFFIX = "media_";
		
		private String mType;
		private String mVersion;
		private String mId;
		private String mRefId;
		private MediaPanelTypeEnum mRefType; 
		private MediaContent mContentItem;
		private List<MediaContent> mContent = null;
		private String mUrlSuffix = null;
		private String mVideoUrl;

		/**
		 * fdata is opened as a zip archive on each readFile call, and root belongs to the caller's
		 * parser, so these listeners fire while the caller parses.
		 */
		public Loader(final String issueId, File fdata, Element root) 
		{
			root.setStartElementListener(new StartElementListener(){

				@Override
				public void start(Attributes attributes) 
				{
					// A new item is created for each occurrence of the root element, so its rect
					// and mediaObjectId children fill that item before the end listener reads
					// mMediaObjectId.
					mContentItem = new MediaContent();
				}
			});
			root.getChild("rect").setEndTextElementListener(new EndTextElementListener () {

				@Override
				public void end(String body) {
					mContentItem.mRect = LayoutRect.create(body);
				}
			});
			root.getChild("mediaObjectId").setEndTextElementListener(new EndTextElementListener () {

				@Override
				public void end(String body) {
					mContentItem.mMediaObjectId = body;
				}
			});
			// The media entry is parsed only at the element's end, because its file name depends
			// on mediaObjectId, which is known only after the children have been read.
			root.setEndElementListener(new EndElementListener(){
				
				@Override
				public void end() 
				{
					RootElement root = new RootElement("root");
					root.getChild("view").getChild("mainPanel").getChild("panel").setStartElementListener(new StartElementListener(){

						@Override
						public void start(Attributes attributes) 
						{
							mType = attributes.getValue("type");
							// valueOf needs the exact constant name; any other value throws, and
							// readFile catches and prints that exception, ending the parse.
							mRefType = MediaPanelTypeEnum.valueOf(attributes.getValue("refType"));
							String refId = attributes.getValue("refId");
							if (mRefType == MediaPanelTypeEnum.VideoUrl)
							{
								// The refId is split on a literal pipe: "42|clip" gives mRefId
								// "42" and video URL "clip"; any other part count adds nothing.
								String[] result = refId.split("\\|");
								if (result.length == 2)
								{
									mRefId = result[0];
									mVideoUrl = result[1];
									mContentItem.mVideoUrl = mVideoUrl;
									mContentItem.mMediaType = MediaContentType.video;
									addMediaItem();
								}
							}
							else
							{
								// Form and MediaContent references both take this path and are
								// resolved through a mediaContent entry in the same zip.
								mRefId = refId;
								//get media content
								RootElement root = new RootElement("mediaContent");
								root.setStartElementListener(new StartElementListener(){

									@Override
									public void start(Attributes attributes)
									{
										// parseInt throws on a missing or non-numeric attribute,
										// which aborts this parse.
										mContentItem.mHeight = Integer.parseInt(attributes.getValue("height"));
										mContentItem.mWidth = Integer.parseInt(attributes.getValue("width"));
										mContentItem.mMediaType = MediaContentType.parse(attributes.getValue("type"));
										mVersion = attributes.getValue("version");
										mId = attributes.getValue("id");
										// For id "7" and version "3" the prefix is "7_3.xml/";
										// thumbnail and gallery file names are appended to it to
										// form paths under the media service.
										mContentItem.mXmlPreffix = mId+"_"+mVersion+".xml/";
										
										//read and parse thumbnail, get image and link to gallery/web view
										URL url = null;
										// The descriptor is fetched over the network on the
										// parsing thread. If opening it fails, the method returns
										// early, and the item is never added, because addMediaItem
										// runs only from the descriptor's end listener.
										String urlStr = MEDIASERVICE + mId + "_" + mVersion + ".xml";
											BufferedInputStream in = null;
										try {
											url = new URL(urlStr);
											in = new BufferedInputStream(url.openStream());
										}catch (Exception e) {
											return;
										}

										RootElement root =  new RootElement("root");
										root.getChild("thumbnail").setEndTextElementListener(new EndTextElementListener(){

											@Override
											public void end(String body) 
											{
												// Spaces become %20 so the name can be appended to a
												// URL; getImage is called here to fill the cache
												// ahead of drawing.
												mContentItem.mThumbnail = body.replace(" ", "%20");
												MediaContent.getImage(mContentItem.mXmlPreffix + mContentItem.mThumbnail);
											}
										});
										root.getChild("files").getChild("file").setEndTextElementListener(new EndTextElementListener(){

											@Override
											public void end(String body) 
											{
												// The list is created lazily, so it stays null when
												// the descriptor has no file elements.
												if(mContentItem.mGalleryLinks == null)
													mContentItem.mGalleryLinks = new ArrayList<String>();
												mContentItem.mGalleryLinks.add(mContentItem.mXmlPreffix + body.replace(" ", "%20"));
											}

										});
										root.getChild("url").setEndTextElementListener(new EndTextElementListener(){

											@Override
											public void end(String body) 
											{												
												mContentItem.mWebViewUrl = body.replace(" ", "%20");
												
												// The suffix is computed once per Loader and reused
												// for every later url element; reset does not clear
												// it.
												if(mUrlSuffix == null)
												{
													MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().getCurrent();
													
													Newspaper newspaper = Newspaper.getNewspaper(com.evsanor.pressreader.android.core.Service.getActive().getId(),item.getCid());
													String cid;
													String mainCid;
													
													// A supplement uses its parent cid as mainCid, a
													// regional edition uses its regional parent, and any
													// other paper uses its own cid; a paper that cannot
													// be found uses the library item's cid for both.
													if(newspaper != null)
													{
														cid = newspaper.getCid();
														
														if(newspaper.isSupplement())
															mainCid = newspaper.getParentCid();
														else if(newspaper.getRegionalParentCid() != null)
															mainCid = newspaper.getRegionalParentCid();
														else
															mainCid = cid;
													}
													else
														cid = mainCid = item.getCid();
													
													mUrlSuffix = prepareResourceUrl(cid,mainCid);

												}
												
												if(!mContentItem.mWebViewUrl.startsWith("http://"))
													mContentItem.mWebViewUrl = "http://"+mContentItem.mWebViewUrl;
												
												mContentItem.mWebViewUrl += mUrlSuffix;
											}
										});
										root.setEndElementListener(new EndElementListener(){

											@Override
											public void end() 
											{
												addMediaItem();
											}
											
										});

										// This overload parses and then closes the network stream.
										readFile(in, root);
									}

								});

								// This mediaContent parse runs inside the panel's start callback,
								// so the item it completes is added before the outer media parse
								// continues.
								readFile(fdata, MEDIA_CONTENT_PREFFIX + mRefId + ".xml", root);
							}
						}
					});
					
					// With no mediaObjectId, the concatenation yields the entry name
					// "media_null.xml". A missing entry makes the stream lookup throw, and
					// readFile swallows that exception.
					readFile(fdata, MEDIA_PREFFIX + mContentItem.mMediaObjectId + ".xml", root);
				}
			});
		}
		
		/**
		 * Appends the current item. The list is created on first use, so getContent returns null
		 * until at least one item has been added.
		 */
		private void addMediaItem()
		{
			if(mContent == null)
				mContent  = new ArrayList<MediaContent>();
			mContent.add(mContentItem);
		}
		
		/**
		 * Clears only the collected list; field values from earlier parses remain.
		 */
		public void reset()
		{
			mContent = null;
		}
		
		public List<MediaContent> getContent()
		{
			return mContent;
		}
		
		/**
		 * Returns the issue directory under data storage. It creates the directory only when
		 * internal storage is allowed or external storage is both available and writable;
		 * otherwise the returned directory may not exist.
		 */
		private File getDataDir(final String issuesId)
		{
			File dataDir = new File(DataStorageHelper.getDataDir(true), issuesId);
			boolean dirAllowed = GApp.sInstance.getUserSettings().isInternalStorageAvailable() || (DataStorageHelper.isExternalStorageAvailable() && DataStorageHelper.isExternalStorageWriteable());
			if (!dataDir.exists() && dirAllowed)
				dataDir.mkdir();
			return dataDir;
		}
		/**
		 * Any failure, such as a bad archive, a missing entry or malformed XML, is printed and
		 * swallowed. The stream and the zip are both closed in finally.
		 */
		public void readFile(File fdata, String filePath, RootElement root)
		{
			ZipFile fl = null;
			InputStream elements = null;
			try 
			{
				fl = new ZipFile(fdata);
				elements = fl.getInputStream(fl.getEntry(filePath));
				Xml.parse(elements, Xml.Encoding.UTF_8, root.getContentHandler());
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}finally{
				if (elements != null)	
					try {
						elements.close();
					} catch (IOException e) {					
						// ignore
					}	
					if (fl != null)	
						try {
							fl.close();
						} catch (IOException e) {					
							// ignore
						}	
			}
		}
		public void readFile(InputStream fl, RootElement root)
		{
			try {
				Xml.parse(fl, Xml.Encoding.UTF_8, root.getContentHandler());

			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if (fl != null)	
					try {
						fl.close();
					} catch (IOException e) {					
						// ignore
					}	
			}
		}


	}
	
	public enum MediaPanelTypeEnum
	{
		Form,
		MediaContent,
		VideoUrl
	}
    private int mHeight;
    private int mWidth;
    private MediaContentType mMediaType;
    private String mXmlPreffix = null;
    private ArrayList<String> mGalleryLinks;
    public static enum MediaContentType
	{
		video,
		imageGallery,
		webView;
		
		/**
		 * Tries the constant name first, then falls back to codes: "20" or "ImageGallery" map to
		 * imageGallery, "30" or "WebView" map to webView, and anything else maps to video.
		 */
		public static MediaContentType parse(final String type)
		{
			MediaContentType contentType;
			try
			{
				contentType =  MediaContentType.valueOf(type);
			}
			catch (Exception e) 
			{
				contentType = type.equals("20") || type.equals("ImageGallery") ? imageGallery 
						: type.equals("30") || type.equals("WebView")? webView 
								:video;				
			}
			return contentType;
		}
	}
	
	private String mThumbnail;
    private String mWebViewUrl;
    private String mVideoUrl;
	private String mMediaObjectId;
    private LayoutRect mRect;

	/**
	 * The caller's rect is changed in place: each side grows outward by the matching screenShift
	 * value. For a left of 10, a right of 110 and shifts of 5, the result is 5 to 115.
	 */
	public void drawHighlight(final Canvas canvas, final Paint paint, final float scale, final RectF rect, final Rect screenShift)  
	{
		rect.left -= screenShift.left;
		rect.right += screenShift.right;
		rect.top -= screenShift.top;
		rect.bottom += screenShift.bottom; 
		boolean center = false;
		Bitmap icon = null;
		
		// Without a thumbnail, a stock icon is picked by type. Otherwise the thumbnail comes
		// through getImage, which may download it synchronously.
		if (mThumbnail == null)
		{
			int resourceId = 0;
			switch (getType()) 
			{			
			case video:
				resourceId = R.drawable.but_playvideo;
				break;
			case imageGallery:
				resourceId = R.drawable.camera;
				break;
			case webView:
				resourceId = R.drawable.globe;
				break;
			}
			
			if(resourceId != 0)
			{
				Drawable iconDrawable = GApp.sInstance.getResources().getDrawable(resourceId);
				icon = ((BitmapDrawable)iconDrawable).getBitmap();
				icon = adjustHighlightSize(icon, rect);
			}
		}
		else
		{
			icon = MediaContent.getImage(urlPreffix() + getThumbnail());
			icon = adjustHighlightSize(icon, rect);
		}
		
		// Only video icons are centred; the others are drawn at the rect's top-left. Because the
		// icon was scaled to the truncated rect size, the centring offset is just half the dropped
		// fraction.
		if(getType() == MediaContentType.video)
			center = true;

		// An empty rect draws nothing, but the rect has already been enlarged at this point.
		if (rect.width() <= 0 || rect.height() <= 0)
		{
			return;
		}
		
		if (icon != null)
		{
			float left = rect.left + (!center ? 0 : ((rect.width() - icon.getWidth()) / 2));
			float top = rect.top + (!center ? 0 : ((rect.height() - icon.getHeight()) / 2));
			canvas.drawBitmap(icon, left, top, null);
		}

	}
	
	/**
	 * Scales to the rect's truncated width and height without filtering. It returns null for a
	 * null bitmap or for a side shorter than one pixel.
	 */
	public Bitmap adjustHighlightSize(Bitmap bitmap, RectF rect) {
		if (bitmap == null || (int)rect.width() <= 0 || (int)rect.height() <= 0)
			return null;
		return Bitmap.createScaledBitmap(bitmap, (int)rect.width(), (int)rect.height(), false);
	}

	
	public enum MediaType
	{
		Audio,
		Video,
		Image,
		WebView
	}
	/**
	 * A size of -1 in both dimensions keeps the decoded image at its own size.
	 */
	public static Bitmap getImage(final String url) {
		return getImage(url, -1, -1);
	}

	public static Bitmap getImage(final String url, final int width, final int height){
		// The cache name flattens the path: "7_3.xml/thumb.jpg" becomes "7_3.xml_thumb.jpg", the
		// same name downloadIcon writes to.
		final String fileName = url.replace("/", "_");
		File file = new File(GApp.sInstance.getCacheDir(), fileName);

		if (!file.exists())  
		{
			// The download happens only on a cache miss and blocks the caller until it finishes.
			downloadIcon(url);
		}

		return getThumbnailBitmap(file, width, height);
	}
	/**
	 * Copies the remote file into the cache through a 16 KiB buffer. On an IOException the partial
	 * file is deleted, so the next getImage call tries again.
	 */
	public static void downloadIcon(final String url) {
		URL myFileUrl = null;
		try {
			myFileUrl = new URL(Loader.MEDIASERVICE + url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		File f = new File(GApp.sInstance.getCacheDir(), url.replace("/", "_"));
		try 
		{
			InputStream in = myFileUrl.openStream();
			ReadableByteChannel rbc = Channels.newChannel(in);
			FileOutputStream fout = new FileOutputStream(f);
			FileChannel destinationChannel = fout.getChannel();

			ByteBuffer buffer = ByteBuffer.allocate( 1024 * 16 );
			// Each round flips the buffer so the bytes just read can be written, then clears it
			// for the next read.
			while( rbc.read( buffer ) != -1 ) 
			{
				buffer.flip(); 
				destinationChannel.write( buffer );
				buffer.clear();
			}
			buffer.flip();

		} 
		catch (IOException e) 
		{
			f.delete();
			e.printStackTrace();
		}
	}

	/**
	 * The file is decoded at full size. If either dimension is not -1, the image is scaled and the
	 * full-size bitmap is recycled. An out-of-memory error or a decode exception returns null.
	 */
	private static Bitmap getThumbnailBitmap(final File sourceFile, final int width, final int height) {
		Bitmap bitmap = null;
		Bitmap thumbnail = null;
		try 
		{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
			if (width != -1 || height != -1)
			{
				thumbnail = Bitmap.createScaledBitmap(bitmap, width, height, false);
				bitmap.recycle();
				return thumbnail;
			}
			return bitmap;
		} 
		catch(OutOfMemoryError oom)
		{
			oom.printStackTrace();

		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return thumbnail;
	}

	public LayoutRect getLayout() 
	{
		return mRect;
	}
	
	public String getThumbnail()
	{
		return mThumbnail;
	}
	
	/**
	 * Returns null when the descriptor listed no files.
	 */
	public ArrayList<String> getGalleyLinks()
	{
		return mGalleryLinks;
	}

	public MediaContentType getType() 
	{
		return mMediaType;
	}
	
	public String urlPreffix()
	{
		return mXmlPreffix;
	}

	public String getWebViewUrl() 
	{
		return mWebViewUrl;
	}

	public String getVideoUrl() 
	{
		return mVideoUrl;
	}
	
	/**
	 * Builds the JSON: user (empty for an implicitly activated service), device uuid, a
	 * subscriptions array and a timestamp. Non-trial users get their plan with its expiry
	 * formatted as yyyy-MM-dd, plus one entry for each purchased bundle matching cid. The JSON is
	 * AES-encrypted with a fixed key through Util, Base64-encoded, and appended to the query.
	 */
	public static String prepareResourceUrl(String cid, String mainCid)
	{
		JSONObject result = new JSONObject();
		try 
		{
			Service s = Service.getActive();
			boolean isTrial = s.isImplicitlyActivated();
			result.put("user", isTrial ? "" : s.getUserName());
			result.put("uuid", GeneralInfo.getDeviceId());
			JSONArray subscriptions = new JSONArray();
			
			if (!isTrial)
			{
				AccountStatus status = GApp.sInstance.getAccountController().getAccountStatus();
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
				JSONObject subscription =  new JSONObject();
				subscription.put("name", status.getSubscriptionPlan());
				subscription.put("endDate", dateFormatter.format(status.getExpirationDate()));
				subscriptions.put(subscription);
		    	
		    	HashMap<String, ArrayList<PurchasedBundleCid>> mUserCids = PRRequests.getUserBundles();
		    	ArrayList<PurchasedBundleCid> mCids = PurchasedBundleCid.findBundles(mUserCids, cid);
		    	
		    	for (PurchasedBundleCid bundle: mCids)
		    	{
		    		JSONObject subscrtiptionB =  new JSONObject();
		    		subscrtiptionB.put("name", bundle.getProductName());
		    		subscrtiptionB.put("endDate",  bundle.getIssueEndDate());
		    		subscriptions.put(subscrtiptionB);
		    	}
			}
			// putOpt adds the array even when it is empty, as it is for trial users.
			result.putOpt("subscription", subscriptions);
			// Whole seconds since the epoch; for example, 5500 ms gives 5.
			result.put("timestamp", System.currentTimeMillis() / 1000L);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String authorization = result.toString();

		byte[] encAuth = Util.encryptAES("REPLACE_WITH_32_CHAR_SHARED_KEY!".getBytes(), authorization.getBytes(), null);
		String authorizationToken = "";
		try {
			authorizationToken = new String(Base64.encode(encAuth, Base64.DEFAULT), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 
		
		StringBuilder sb = new StringBuilder();
		sb.append("?");
		// The result has the form "?cid=A&maincid=B&token=T" and is appended directly to the
		// web-view URL.
		sb.append("cid="  + cid);
		sb.append("&maincid=" + mainCid);
		sb.append("&token=" + authorizationToken.replace(" ", "%20"));
		return sb.toString();
	}

}
