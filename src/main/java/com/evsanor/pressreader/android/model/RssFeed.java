/*
 * Holds feed data read from a local rss.xml file: channels with their items, plus categories
 * grouped from the items' category tags. Loader parses in its constructor using Android SAX
 * element listeners, first with a channels root and, if that throws SAXException, again with an
 * rss root. The listeners share the current channel, item and a running channel index through
 * NDWrapper value holders. Two static helpers derive a date string and a file name from a
 * thumbnail URL.
 */
package com.evsanor.pressreader.android.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RssFeed {

	/**
	 * Only channels that closed with at least one item are added here, in document order.
	 */
	private ArrayList<Channel> mChannels = new ArrayList<Channel>();
	/**
	 * Filled in Loader's finally block from the category map, so its order follows HashMap
	 * iteration, not the document.
	 */
	private ArrayList<Category> mCategories;
	
	public RssFeed() {		
	}
	
	public ArrayList<Channel> getChannels() {
		return mChannels;
	}

	/**
	 * Loader's listeners assign the fields directly; a field whose element is absent stays null,
	 * and mCategories stays null until the item's first category tag.
	 */
	public static class Item {		
		private String mTitle;
		private String mCreator;
		private String mCountry;
		private ArrayList<String> mCategories;
		private String mPubDate;
		private String mThumbnailUrl;
		private String mStoryImageUrl;
		private String mDescription;
		private String mStoryContent;
		
		public Item() {
		}
		
		public Item(String title, String pubDate, String storyContent) {
			this.mTitle = title;
			this.mPubDate = pubDate;
			this.mStoryContent = storyContent;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
		public String getCreator() {
			return mCreator;
		}
		
		public String getCountry() {
			return mCountry;
		}
		
		public String getPubDate() {
			return mPubDate;
		}
		
		public String getStoryImageUrl() {
			return mStoryImageUrl;
		}
		
		public String getDescription() {
			return mDescription;
		}
		
		public String getStoryContent() {
			return mStoryContent;
		}
		
		public ArrayList<String> getCategories() {
			return mCategories;
		}
		
		public String getThumbnailUrl() {
			return mThumbnailUrl;
		}
	}
	
	public static class Channel {		
		protected String mTitle;
		protected boolean mIsFeatured;
		protected ArrayList<Item> mItems = new ArrayList<Item>();		
		/**
		 * Taken from the running counter at channel start, and the counter only advances past kept
		 * channels; with A having items, B empty and C having items, A gets 0 and C gets 1.
		 */
		protected int mIndex;
		
		public String getTitle() {
			return mTitle;
		}
		
		public boolean isFeatured() {
			return mIsFeatured;
		}
		
		public void setIsFeatured(boolean isFeatured) {
			this.mIsFeatured = isFeatured;
		}
		
		public int getIndex() {
			return mIndex;
		}
		
		public void setIndex(int index) {
			this.mIndex = index;
		}
		
		public ArrayList<Item> getItems() {
			return mItems;
		}
	}
	
	public static class Category extends Channel {		
	}
	
	public static class Loader {
		private HashMap<String, Category> mCategoriesMap;
		private RssFeed mRssFeed;
		
		private boolean mIsInitialized;
		
		private ImageLoaderManager mImageLoaderManager = new ImageLoaderManager();
		
		public Loader() {		
			RootElement root = new RootElement("channels");
			// Must run before parsing, because it creates mRssFeed and mCategoriesMap, which the
			// finally block reads.
			initElementListener(root);
			
			mIsInitialized = true;
			FileInputStream inputStream = null;
			FileInputStream inputStream2 = null;
			// A missing file makes FileInputStream throw FileNotFoundException, which lands in the
			// general catch and leaves the loader uninitialized.
			File file = new File(DataStorageHelper.getDataDir(true), "rss.xml");
			try {
				inputStream = new FileInputStream(file);
				Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (SAXException e1) {
				// not a "channels" document, retry with an "rss" root
	            RootElement root2 = new RootElement("rss");
                initElementListener(root2);
                try {
                    // The retry reads the file from the start through a new stream, so the partly
                    // read first stream is closed here.
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
	            try {
                    inputStream2 = new FileInputStream(file);
	                Xml.parse(inputStream2, Xml.Encoding.UTF_8, root2.getContentHandler());
                } catch (Exception e2) {
                    mIsInitialized = false;
                    e1.printStackTrace();
                }
			} catch (Exception e) {
				// set uninitialized flag if exception occurs during parsing of rss file
				mIsInitialized = false;
				e.printStackTrace();
			}
			finally {
				// Runs on every path, so mCategories is set even after a failure and holds
				// whatever the last attempt collected.
				mRssFeed.mCategories = new ArrayList<Category>( mCategoriesMap.values() );
				if (inputStream != null) {
				    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream2 != null) {
                    try {
                        inputStream2.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
			}
		}
		
		/**
		 * Builds the listener tree under the given root; getChild matches direct children only, so
		 * channel must sit right under the root.
		 */
		private void initElementListener(RootElement root) {			
			Element channel = root.getChild("channel");
			// Anonymous listeners can capture only final locals, so the current channel and item
			// live in holders whose value is swapped per element.
			final NDWrapper<Channel> mCurrentChannel = new NDWrapper<Channel>();
			final NDWrapper<Item> mCurrentItem = new NDWrapper<Item>();
			// Every call starts a fresh feed and category map, so a retry never mixes with data
			// from a failed attempt.
			mRssFeed = new RssFeed();
			mCategoriesMap = new HashMap<String, Category>();
			
			final NDWrapper<Integer> channelIndex = new NDWrapper<Integer>();
			channelIndex.value = 0;
			// A featured attribute equal to "true" in any case marks the channel; a missing
			// attribute parses as false.
			channel.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {					
					mCurrentChannel.value = new Channel();
					mCurrentChannel.value.setIsFeatured(Extensions.tryParse(attributes.getValue("featured"), false));
					mCurrentChannel.value.setIndex(channelIndex.value);						
				}
			});
					
			channel.getChild("title").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentChannel.value.mTitle = body;
				}
			});
			
			Element item = channel.getChild("item");
			item.setStartElementListener(new StartElementListener() {				
				@Override
				public void start(Attributes attributes) {				
					mCurrentItem.value = new Item();
				}
			});
			
			item.getChild("title").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItem.value.mTitle = body;					
				}
			});
			
			item.getChild("creator").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItem.value.mCreator = body;					
				}
			});
			
			// Each tag is added to the item's list, and the item joins the Category keyed by the
			// exact tag text, which is created on first sight; two items tagged Sports share one
			// Category.
			item.getChild("category").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					if (mCurrentItem.value.mCategories == null) {
						mCurrentItem.value.mCategories = new ArrayList<String>();
					}
					mCurrentItem.value.mCategories.add(body);
															
					Category category = mCategoriesMap.get(body);
					if (category != null) {
						category.getItems().add(mCurrentItem.value);
					}
					else {
						category = new Category();
						category.mTitle = body;
						category.mItems.add(mCurrentItem.value);
						mCategoriesMap.put(body, category);
					}										
				}
			});
			
			item.getChild("country").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItem.value.mCountry = body;;	
				}
			});
			
			item.getChild("pubDate").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItem.value.mPubDate = body;
				}
			});
			
			// An empty URL is still stored, but only a non-empty one is passed to
			// loadRssItemThumbnail, during parsing and before the feed is complete.
			item.getChild("thumbnailUrl").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItem.value.mThumbnailUrl = body;
					
					// load thumbnail
					if (!body.isEmpty()) {
						mImageLoaderManager.loadRssItemThumbnail(body);
					}
				}
			});
			
			item.getChild("storyimageUrl").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItem.value.mStoryImageUrl = body;					
				}
			});
			
			item.getChild("description").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItem.value.mDescription = body;					
				}
			});
			
			item.getChild("story_content").setEndTextElementListener(new EndTextElementListener() {				
				@Override
				public void end(String body) {
					mCurrentItem.value.mStoryContent = body;					
				}
			});
			
			item.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					mCurrentChannel.value.mItems.add(mCurrentItem.value);			
				}
			});
				
			channel.setEndElementListener(new EndElementListener() {				
				@Override
				public void end() {
					if (mCurrentChannel.value.getItems().size() != 0)
					{
						mRssFeed.mChannels.add(mCurrentChannel.value);
						channelIndex.value += 1;
					}	
				}
			});			
		}
		
		/**
		 * False when the file could not be opened or neither parse succeeded; getRssFeed may then
		 * hold partial data or none.
		 */
		public boolean isInitialized() {
			return mIsInitialized;
		}
		
		public RssFeed getRssFeed() {
			return mRssFeed;
		}
		
	}
	
	/**
	 * Finds the first /yyyy/mm/dd/ segment, where the year is 19xx or 20xx, the month 01 to 12 and
	 * the day 01 to 31, with -, space, / or . between parts. Returns it as yyyy_mm_dd, or
	 * 1900_01_01 if nothing matches.
	 */
	public static String getRssThumbnailDate(String thumbnailUrl) {	    
	    
	    String DATE_PATTERN = "/((19|20)\\d\\d)[- /.](0[1-9]|1[012])[- /.](0[1-9]|[12][0-9]|3[01])/";
	    Pattern dateMatchPattern = Pattern.compile(DATE_PATTERN);
	    Matcher dateMatcher = dateMatchPattern.matcher(thumbnailUrl);
	    String date = "/1900/01/01/";
	    if (dateMatcher.find()) {
	        date = thumbnailUrl.substring(dateMatcher.start(), dateMatcher.end());
	    }
	    // The match starts with a slash, so split yields an empty first element and year, month
	    // and day sit at indexes 1 to 3; the fallback gives 1900, 01 and 01.
	    String[] vals = date.split("[- /.]");
	    return vals[1] + "_" + vals[2] + "_" + vals[3];	    
	}
	
	/**
	 * Returns the text after the last slash, so a/b/c.jpg gives c.jpg; split drops trailing empty
	 * strings, so a/b/ gives b.
	 */
	public static  String getThumbnailFileName(String thumbnailUrl) {
        final String[] fileNameTokens = thumbnailUrl.split("/");
        return fileNameTokens[fileNameTokens.length - 1];
	}
}
