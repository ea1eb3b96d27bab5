/*
 * Represents a library issue stored as a downloaded message. Its metadata, page count and page
 * layouts come from a message XML file named after the message id, and its layout, pages and
 * document files sit in a per-message issues folder. The constructor sets the directory, id and
 * full state, lets correctState adjust that state, then parses the message file into the inherited
 * fields. loadPagesFromDb parses the same file again to build Page objects for an Issue, so the
 * file must still exist when pages are requested.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WinPRMyLibraryItem extends MyLibraryItem {
    
    public WinPRMyLibraryItem(String path, long id) {
        mBaseDir = new File(path);
        mMessageId = id;
        // Starts from the full state bit set. correctState runs before parsing, so it sees none of
        // the fields the XML fills.
        mState.set(STATE_HAS_EVERYTHING);
        correctState();
        loadMessageXml(getMessageFile());
    }

    /**
     * Registers android.sax listeners on children of a root named "m" plus the message id, parses
     * the file once, and stores each element's text in the matching field. A file, parse or read
     * error is printed and leaves later fields unset, including the page count and the restriction
     * flags below.
     */
    private void loadMessageXml(File messageFile) {
        try {
            InputStream in = new FileInputStream(messageFile);
            RootElement root = new RootElement("m" + mMessageId);
            
            root.getChild("issue-id").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mIssueId = body;
                }
            });
            
            root.getChild("title").setEndTextElementListener(new EndTextElementListener() {
                
                @Override
                public void end(String body) {
                    mTitle = body;
                }
            });
            
            root.getChild("enable-smart").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mEnableSmart = Boolean.parseBoolean(body);
                }
            });
            
            root.getChild("parent-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mParentName = body;
                }
            });
            
            root.getChild("country").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Every whitespace character is removed, so " en\n" becomes "en"; the language
                    // text is treated the same way.
                    mCountry = body.replaceAll("\\s", "");
                }
            });
            
            root.getChild("language").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mLanguage = body.replaceAll("\\s", "");
                }
            });
            
            root.getChild("smartflow-disabled").setEndTextElementListener( new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Only the exact text "1" sets the flag; "true" or " 1" give false.
                    mSmartFlowDisabled = "1".equals(body);
                }
            });
            
            root.getChild("Certificate").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end (String body) {
                    mCertificateString = body;
                }
            });
            
            root.getChild("EncryptionType").setEndTextElementListener(new EndTextElementListener()  {
                @Override
                public void end(String body) {
                    // Non-numeric text makes Integer.valueOf throw NumberFormatException.
                    EncryptionType = Integer.valueOf(body);
                }
            });
            
            Element documentInfo = root.getChild("DocumentInfo");
            documentInfo.getChild("IsRightToLeft").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Only the exact lowercase text "true" sets right-to-left.
                    mIsRightToLeft = "true".equals(body);
                }
            });
           
            // A mutable holder is needed because the anonymous listener cannot reassign a captured
            // local. It counts Page elements under DocumentInfo/Pages, one at the end of each
            // element, so three Page elements give a page count of 3.
            final NDWrapper<Integer> pages = new NDWrapper<Integer>(new Integer(0));
            Element pageList = documentInfo.getChild("Pages").getChild("Page");            
            pageList.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    ++pages.value;
                }
            });
            
            try {
                Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            } finally {
                // The stream is closed whether or not parsing throws, and the count is copied only
                // after a parse completes.
                in.close();
            }
            mPagesCount = pages.value;
            
           
            // These restrictions are not read from the XML; they are set after every parse that
            // completes.
            mSoundDisabled = 1;
            mBookmarksRestricted = true;
            mPagePrintingDisabled = true;
            mArticlePrintingDisabled = true;
            mCommentsDisabled = true;
            mArticleEmailSharingDisabled = true;
            mDiggitDisabled = true;
            mDeliciousDisabled = true;
            mFacebookDisabled = true;
            mTwitterDisabled = true;
            mLivejournalDisabled = true;
            mWordpressDisabled = true;
            mEvernoteDisabled = true;
            mInstapaperDisabled = true;
            mTranslationDisabled = true;
            mCopyArticleDisabled = true;
            mVoteDisabled = true;
            
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File getMessageFile() {
        // The message file is queue/<id>.xml under the directory returned by getDataDir(true).
        return new File(getDataDir(true), "queue/" + mMessageId + ".xml");
    }

    @Override 
    public File getLayoutFile() {
        return new File(getDataDir(true), "issues/" + mMessageId + "/layout");
    }
    
    @Override
    public File getPagesFile() {
        return new File(getDataDir(true), "issues/" + mMessageId + "/pages");
    }
    
    @Override
    public File getPdfFile() {
        // The document file is issues/<id>/<id>.pdn; for id 17 that is issues/17/17.pdn.
        return new File(getDataDir(true), "issues/" + mMessageId + "/" + mMessageId + ".pdn");
    }
    
    @Override
    public List<Page> loadPagesFromDb(final Issue result) {
        try {
            InputStream in = new FileInputStream(getMessageFile());
            RootElement root = new RootElement("m" + mMessageId);
            
            // Initial capacity comes from the count found by the constructor's parse; the list
            // still grows if the file now holds more pages.
            final List<Page> pages = new ArrayList<Page>(mPagesCount);
            
            Element pagesList = root.getChild("DocumentInfo").getChild("Pages").getChild("Page");
            pagesList.setStartElementListener(new StartElementListener() {
                
                @Override
                public void start(Attributes attributes) {
                    Page page = new Page();
                    page.setIssue(result);
                    page.setNumber(Integer.parseInt(attributes.getValue("PageNumber")));
                    page.setName(attributes.getValue("PageName"));
                    page.setSection(attributes.getValue("Section"));
                    // Pages start at origin 0,0, with width and height passed as strings from the
                    // W and H attributes.
                    page.setRect(new LayoutRect("0", "0", attributes.getValue("W"), attributes.getValue("H")));
                    // ZoomScales is a comma-separated list of integers, so "100,200,400" gives
                    // {100, 200, 400}. No trimming is done, so "100, 200" makes parseInt throw. A
                    // missing attribute makes split throw NullPointerException.
                    String[] zoomScalesString = attributes.getValue("ZoomScales").split(",");
                    page.setZoomScales(new int[zoomScalesString.length]);
                    for (int i = 0; i < zoomScalesString.length; ++i) {
                        page.getZoomScales()[i] = Integer.parseInt(zoomScalesString[i]);  
                    }
                    
                    pages.add(page);
                }
            });
            
            try {
                Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            } finally {
                in.close();
            }
            
            return pages;
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    
}
