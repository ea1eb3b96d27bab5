/*
 * Shares one article through a service the user picks, either by posting a share request to the
 * server or by handing text to another app. showSelectorDialog lists the services the issue and
 * app configuration allow and passes the pick to share. share sets mType and routes on it. For
 * Facebook and Twitter it opens an editable prompt whose Send button calls sendText. For Evernote
 * it calls sendText with the title. For Email, WhatsApp and Instapaper it first fetches bookmark
 * text in the background. When the server answers sendText with an unrecognised code, tryAuthorize
 * runs OAuth, stores the tokens in fields and resends mMessage.
 */
package com.evsanor.pressreader.android.core.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.XmlHelper;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.model.Extensions;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Sharing {
    /**
     * The article being shared; every request, prompt and bookmark is built from it.
     */
    private final Article mArticle;
    private final Activity mActivity;
    /**
     * Filled by tryAuthorize after OAuth succeeds; while null, the request carries an empty access
     * token.
     */
    private String mAccessToken;
    private String mAccessSecret;
    /**
     * Set by share before any other step, then read later by the prompt, sendText, tryAuthorize
     * and both onPostExecute handlers, so share must be called first.
     */
    private ShareService mType;
    /**
     * The last text passed to sendText, kept so tryAuthorize can repeat the same post once
     * credentials arrive.
     */
    private String mMessage;
    /**
     * Created in onPreExecute of each sendText task; the cancel listener, the finally block and
     * onPostExecute each dismiss it only while it is showing and the activity is not finishing.
     */
    private ProgressDialog mProgressDialog;

    public Sharing(Activity activity, final Article article) {
        mActivity = activity;
        mArticle = article;
    }

    /**
     * Posts the message to the server's "share" endpoint on an AsyncTask and turns the result code
     * into a toast or an authorization attempt; a null or empty message does nothing.
     */
    private void sendText(String message) {
    	mMessage = message;
    	if (!TextUtils.isEmpty(mMessage)) {
    		final Context context = GApp.sInstance;
    		// Becomes true when the user cancels the progress dialog or confirms the
    		// no-connectivity alert; onPostExecute then shows nothing.
    		final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);   
    		mActivity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    			}
    		});
			final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				// Holds the provider's error text from whichever of the two error elements is
				// parsed last, and is shown when the result code is "4".
				final NDWrapper<String> message = new NDWrapper<String>();
	            @Override
	            protected void onPreExecute() {
	                // onPreExecute runs before doInBackground, so the dialog already exists when
	                // the finally block and onPostExecute read it.
	                mProgressDialog = ProgressDialog.show(mActivity, "", context.getString(R.string.dlg_processing), false, true);
	                mProgressDialog.setCancelable(true);
	                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        // The flag is set before cancelling so onPostExecute stays silent even
	                        // if the running request is not interrupted.
	                        flag.value = true;

	                        if (!isCancelled()) {
	                            cancel(true);
	                        }

	                        if (mProgressDialog.isShowing() && !mActivity.isFinishing()) {
	                            mProgressDialog.dismiss();
	                        }
	                    }
	                });
	            }

	            @Override
	            protected String doInBackground(Void... params) {
	            	// Works out the two-page spread around the article's page, e.g. page 5 that is
	            	// not a left page gives left 4 and right 5, and left page 4 gives 4 and 5; a
	            	// first or last page stands alone, so page 1 gives 1 and 1.
	            	int rightPageNumber, leftPageNumber;
	            	if (mArticle.getPage().isFirstPage() || mArticle.getPage().isLastPage()) {
	            		rightPageNumber = leftPageNumber = mArticle.getPage().getNumber();
	            	} else {
	            		leftPageNumber = !mArticle.getPage().isLeftPage() ? mArticle.getPage().getNumber() - 1 : mArticle.getPage().getNumber();
	            		rightPageNumber = leftPageNumber + 1;
	            	}
	                MyLibraryItem item = mArticle.getIssue().getMyLibraryItem();	            	
	            	final NDWrapper<String> result = new NDWrapper<String>();
	        		final HttpRequestHelper helper = new HttpRequestHelper("share");
	        		
	        		// which-pages is 2 when the article sits on the right page of the spread and 1
	        		// otherwise; token and secret are XML-encoded and sent empty before
	        		// authorization, and the message is HTML-encoded.
	        		helper.setRequestBody(new StringBuilder()
	        			.append("<cid>").append(item.getCid()).append("</cid>")
	        			.append("<current-page-number>").append(mArticle.getPage().getNumber()).append("</current-page-number>")
	        			.append("<left-page-number>").append(leftPageNumber).append("</left-page-number>")
	        			.append("<right-page-number>").append(rightPageNumber).append("</right-page-number>")
	        			.append("<which-pages>").append(mArticle.getPage().isRightPage() ? 2 : 1).append("</which-pages>")
	        			.append("<article-id>").append(mArticle.getArticleId()).append("</article-id>")
	        			.append("<issue-date>").append(item.getIssueDateString("yyyy-MM-dd")).append("</issue-date>")
	        			.append("<share-type>").append(ShareService.getShare(mType)).append("</share-type>")
	        			.append("<access-token>").append(XmlHelper.XmlEncode((mAccessToken == null ? "" : mAccessToken))).append("</access-token>")
	        			.append("<access-token-secret>").append(XmlHelper.XmlEncode((mAccessSecret == null ? "" : mAccessSecret))).append("</access-token-secret>")
	        			.append("<message>").append(TextUtils.htmlEncode(mMessage)).append("</message>")
	        			.toString());	        		
	        		// These listeners fire while sendRequest parses the response, so they must be
	        		// registered before it is called.
	        		helper.getResponseElement().getChild("result-code").setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							result.value = body;
						}        				
	        		});
	        		helper.getResponseElement().getChild("service-provider-error").setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							message.value = body;
						}        				
	        		});
	        		helper.getResponseElement().getChild("service-provider-error-message").setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							message.value = body;
						}        				
	        		});
	        		
	        		// Connectivity failures only show UI and leave result null, so onPostExecute
	        		// adds nothing; a ResponseException is mapped to code "4" so its message is
	        		// toasted like a provider error.
	        		try {
	        			helper.sendRequest();
	        		} catch (SocketTimeoutException e) {
	        			noConnectivity(flag, mProgressDialog);
	        		} catch (SocketException e) {
	        			limitedOrNowConnectivity();        			
	        		} catch (UnknownHostException e) {
	        			limitedOrNowConnectivity();
	        		} catch (HttpRequestHelper.ResponseException e) {
	        			result.value = "4";
	        			message.value = e.getMessage();        			
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		} catch (AssertionError e) {
	        			e.printStackTrace();
	        		} finally {
	        			// Dismisses the dialog whatever the outcome, before onPostExecute runs.
	        			if (mProgressDialog.isShowing() && !mActivity.isFinishing()) {
	                    	mProgressDialog.dismiss();
	                    }
	        		}
	        		
	        		// Null when no result-code element was parsed, for example after any caught
	        		// exception.
	        		return result.value;
	            }

	            @Override
	            protected void onPostExecute(String result) {
	            	// Code "0" confirms the post, "4" shows the provider message or a generic
	            	// server error, and any other non-empty code starts authorization; a null or
	            	// empty result shows nothing.
	            	if (!flag.value && !isCancelled()) {
	            		if (mProgressDialog.isShowing() && !mActivity.isFinishing()) {
	                    	mProgressDialog.dismiss();
	            		}
	            		if (!TextUtils.isEmpty(result)) {
		            		if (result.equals("0")) {
		            			Toast.makeText(context, mActivity.getString(R.string.post_sent), Toast.LENGTH_SHORT).show();	            			
		            		} else if (result.equals("4")) {
		            			Toast.makeText(context, TextUtils.isEmpty(message.value) ? mActivity.getString(R.string.share_server_error) : message.value, Toast.LENGTH_SHORT).show();
		            		} else {
		            			tryAuthorize();
		            		}
	            		}
	            	}	            	
	            }        				
			};
			
			task.execute();
    	}    		
    }    
        
    /**
     * Runs the OAuth flow for mType. On success it stores both tokens and calls sendText(mMessage)
     * again, so the post repeats with credentials; if the server again returns an unknown code,
     * authorization runs again. On error it shows a network-error toast on the UI thread, and on
     * cancel the message is dropped.
     */
    private void tryAuthorize() {
    	final OAuthAuthorization svc = new OAuthAuthorization(mType);    	
		svc.authorize(mActivity, new OAuthAuthorization.OAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				mAccessToken = svc.getAccessToken();
				mAccessSecret = svc.getAccessTokenSecret();
				sendText(mMessage);
			}

			@Override
			public void onError(String e) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_network_error), Toast.LENGTH_SHORT).show();
					}					
				});					
			}

			@Override
			public void onCancel() {
			}			
		});
    }    

    /**
     * Entry point for a chosen service. Facebook and Twitter open the editable prompt with
     * generated text, Evernote posts the title without a prompt, Copy copies the article to the
     * clipboard, and every other type fetches bookmark text first.
     */
    public void share(ShareService type) {
        mType = type;
        if ((mType == ShareService.Facebook) || (mType == ShareService.Twitter)) {
            showSharingDialog(null);
        } else if (mType == ShareService.Evernote) {
            sendText(mArticle.getTitle().getText());
        } else if (mType == ShareService.Copy) {
        	ArticleUtils.copyClipDataArticle(mArticle);
        } else {
        	final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
        	final Context context = GApp.sInstance;
        	// Unlike sendText, this dialog is shown synchronously before the task starts, so the
        	// background catch blocks can read it.
        	final ProgressDialog progressDialog = ProgressDialog.show(mActivity, "", context.getString(R.string.dlg_processing), false, true);
			final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String plain = null;		
					try {
			        	// plain stays null whenever any exception below is caught.
			        	plain = PRRequests.createBookmark(mArticle);						
					} catch (SocketTimeoutException e) {
						noConnectivity(flag, progressDialog);
					} catch (SocketException e) {
						limitedOrNowConnectivity();
					} catch (UnknownHostException e) {
						limitedOrNowConnectivity();
					} catch (HttpRequestHelper.ResponseException e) {
						// The server's message is toasted on the UI thread; the progress dialog is
						// left for onPostExecute to dismiss.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mActivity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
							}									
						});			        	
					} catch (Exception e) {
						e.printStackTrace();
						// Only this branch dismisses the dialog from doInBackground; the others
						// leave it to noConnectivity or onPostExecute.
						if (progressDialog.isShowing() && !mActivity.isFinishing()) {
							progressDialog.dismiss();
			            }
					} catch (AssertionError e) {
						e.printStackTrace();
					}					
					return plain;
				}

				@Override
				protected void onPostExecute(String result) {
					if (!flag.value && !isCancelled()) {
		            	if (progressDialog.isShowing() && !mActivity.isFinishing()) {
		                	progressDialog.dismiss();
		                }
						if (mType == ShareService.Email || mType == ShareService.WhatsApp) {
							if (result != null) {
								String copyright = String.format(GApp.sInstance.getAppConfiguration().getCopyright(), Calendar.getInstance().get(Calendar.YEAR));
								if (!Extensions.isNullOrEmpty(copyright)) {
									result += "\n\n" + copyright;
								}						

                                if (mType == ShareService.Email) {
                                    // A mailto URI with an empty address lets the user choose the
                                    // recipient in the mail app, and the chooser is titled with
                                    // the share label.
                                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                                    email.putExtra(Intent.EXTRA_SUBJECT, mArticle.getTitle().getText());
                                    email.putExtra(Intent.EXTRA_TEXT, result);
                                    mActivity.startActivity(Intent.createChooser(email, GApp.sInstance.getResources().getString(R.string.btn_share)));
                                } else {
                                    WhatsAppSharing.shareTextWithContact(mActivity, result);
                                }
							}
						} else if (mType == ShareService.Instapaper) {	
							// For Instapaper the bookmark text becomes the posted message; a null
							// result makes sendText do nothing.
							sendText(result);						
						}
		            }
				}				
			}.execute();	
			
            // onCancel listener
			progressDialog.setCancelable(true);
            // Cancelling marks the flag and cancels the task so that onPostExecute neither
            // dismisses nor routes the result.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    flag.value = true;

                    if (!task.isCancelled()) {
                    	task.cancel(true);
                    }

                    if (progressDialog.isShowing() && !mActivity.isFinishing()) {
                    	progressDialog.dismiss();
                    }
                }
            });
        }
    }
    
    private String generatePlainArticleText(Article article, String url) {
        StringBuilder articleText = new StringBuilder();

        // The annotation, when present, opens the excerpt and is followed by ". ".
        if (article.getAnnotation() != null) {
            articleText.append(article.getAnnotation().getText());
            articleText.append(". ");
        }

        try {
            List<String> lines = article.getTextLines();
            if (lines != null) {
                for (final String line : lines) {
                    articleText.append(line);

                    // The length is checked after each whole line is appended, so the excerpt can
                    // run past 255, e.g. 200 characters plus a 100-character line gives 300 and
                    // then stops.
                    if (articleText.length() > 255) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // On IOException the excerpt keeps whatever was built before the failure.
            e.printStackTrace();
        }
     
        String copyright = GApp.sInstance.getResources().getString(R.string.default_copyright, Calendar.getInstance().get(Calendar.YEAR));
        
        return String.format("%s\n%s\n%s\n%s\n\n%s...\n%s: %s\n\n%s",
                article.getTitle() != null ? article.getTitle().getText() : "",
                article.getByline() != null ? article.getByline().getText() : "",
                article.getIssue().getTitle(),
                new SimpleDateFormat("d MMMM yyyy").format(article.getIssue().getDate()),
                articleText,
                GApp.sInstance.getResources().getString(R.string.more),
                url,
                copyright);
    }

    /**
     * Builds and shows the compose prompt on the UI thread, and does nothing once the activity is
     * finishing. When text is empty it generates a default message and suffix, sized to the
     * service limit, and Send passes the edited text to sendText.
     */
    private void showSharingDialog(final String text) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!mActivity.isFinishing()) {
                    LayoutInflater li = LayoutInflater.from(mActivity);
                    View view = li.inflate(R.layout.dialog_prompt, null);                
                    final EditText editText = (EditText) view.findViewById(R.id.dialog_prompt_editText);
                                      
                    String message = text;
                    boolean facebookOrTwiter = (mType == ShareService.Facebook) || (mType == ShareService.Twitter);
                    // The character limit is 113 for Twitter and 500 for every other type.
                    int MAXLENGHT = (mType == ShareService.Twitter) ? 113 : 500;
                    // The default message falls back from title to annotation to the first text
                    // line, and becomes "" if reading the lines fails.
                    if (TextUtils.isEmpty(message)) {
                        if (mArticle.getTitle() != null && mArticle.getTitle().getText() != null) {
                            message = mArticle.getTitle().getText();
                        }
                        
                        if (TextUtils.isEmpty(message) && (mArticle.getAnnotation() != null)
                                && (mArticle.getAnnotation().getText() != null)) {
                            message = mArticle.getAnnotation().getText();
                        }
                        
                        if (TextUtils.isEmpty(message)) {
                            message = "";
                            try {
                                message = mArticle.getTextLines().get(0);
                            } catch (Exception e) {
                            }
                        }
                        
                        // The suffix may hold an extra snippet for Facebook, the issue date unless
                        // it is the epoch, the byline, and the configured tag for Twitter, each
                        // preceded by a space.
                        StringBuilder sb = new StringBuilder();	                        
                        if (mType == ShareService.Facebook && mArticle.getAnnotation() != null && mArticle.getAnnotation().getText() != null &&
                        		!mArticle.getAnnotation().getText().equals(message)) {
                        	sb.append(" ").append(mArticle.getAnnotation().getText());
                        }
                        // Facebook without an annotation uses the first text line as the snippet
                        // unless it equals the message; a failure reading the lines only drops the
                        // snippet.
                        if (mType == ShareService.Facebook && mArticle.getAnnotation() == null) {
                        	try {
                        		if (!message.equals(mArticle.getTextLines().get(0))) {
                        			sb.append(" ").append(mArticle.getTextLines().get(0));
                        		}
                            } catch (Exception e) {}
                        }
                        if (!mArticle.getIssue().getDate().equals(new Date(0))) {
                        	sb.append(" ").append(new SimpleDateFormat("MMM d yyyy").format(mArticle.getIssue().getDate()));
                        }
                        if (mArticle.getByline() != null && mArticle.getByline().getText() != null) {
                        	sb.append(" ").append(mArticle.getByline().getText());
                        }
                        if (mType == ShareService.Twitter) {
                        	sb.append(" ").append(GApp.sInstance.getAppConfiguration().getTwitterTag());
                        }
                        // If message plus suffix exceed the limit, the message is cut to leave
                        // room for "..." and the suffix, e.g. limit 113, suffix 30 and message 100
                        // give cut 79 and a result of 79 + 3 + 30 = 112. When cut is 10 or less,
                        // the suffix is dropped and the message is left to the clip below.
                        if (sb.length() + message.length() > MAXLENGHT) {
                        	int cut = MAXLENGHT - 4 - sb.length();
                        	if (cut > 10) {
                        		message = message.substring(0, cut) + "..." + sb.toString();
                        	}
                        } else {
                        	message += sb.toString();
                        }
                    } 
                    final TextView charsLeft = (TextView)view.findViewById(R.id.dialog_prompt_chars_left);
                    final int maxLenght = MAXLENGHT;
                    InputFilter[] FilterArray = new InputFilter[1];
                    // For Facebook and Twitter the text is clipped to the limit, and a
                    // LengthFilter stops the user from typing beyond it.
                    if (facebookOrTwiter) {
                        if (message.length() > maxLenght) {
                        	message = message.substring(0, maxLenght);
                        }
                        FilterArray[0] = new InputFilter.LengthFilter(maxLenght);
                        editText.setFilters(FilterArray);
                    }                               
                    editText.setText(message);
                    
                    // Shows how many characters remain for the initial text, e.g. 113 minus a
                    // 112-character tweet leaves 1.
                    charsLeft.setText(String.format(mActivity.getString(R.string.chars_left), maxLenght - editText.length()));
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (facebookOrTwiter) {
                                charsLeft.setText(String.format(mActivity.getString(R.string.chars_left), maxLenght - editText.length()));                                    
                                // The limit toast appears each time an edit brings the text
                                // exactly to the limit.
                                if (editText.length() == maxLenght) {
                                    Toast.makeText(mActivity, String.format(mActivity.getString(R.string.share_message_limit), maxLenght), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    
                    // Puts the cursor at the end of the prefilled text.
                    editText.setSelection(message.length());                
                    new AlertDialog.Builder(mActivity)
                    .setTitle(getShareTitle())
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Send passes the edited text on; an empty text is silently ignored by
                            // sendText.
                            sendText(editText.getText().toString());                            
                            dialog.dismiss();
                        }
                    })
                    .setView(view)
                    .show();
                }
            }
        });

    }

    /**
     * Maps mType to the prompt title resource; Copy, Email and WhatsApp give 0, but share opens
     * the prompt only for Facebook and Twitter.
     */
    private int getShareTitle() {
        int finalTitle = 0;
        switch (mType) {
            case Twitter:
                finalTitle = R.string.tweet_new;
                break;
            case Facebook:
                finalTitle = R.string.facebook_new;
                break;
            case Instapaper:
                finalTitle = R.string.instapaper_new;
                break;
            case Evernote:
                finalTitle = R.string.evernote_new;
                break;
        }
        return finalTitle;
    }
    
    /**
     * Toasts a server-contact error on the UI thread and leaves the progress dialog to the caller.
     */
    private void limitedOrNowConnectivity() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_contacting_server), Toast.LENGTH_LONG).show();					
			}					
		});
    }
    
    /**
     * Posts a retry alert to the UI thread and dismisses the given progress dialog. Confirming the
     * alert sets the flag, which only silences that task's onPostExecute if it has not run yet.
     */
    private void noConnectivity(final NDWrapper<Boolean> flag, final ProgressDialog progressDialog) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
	            if (!mActivity.isFinishing()) {
	                new AlertDialog.Builder(mActivity).setTitle(R.string.error_dialog_title).setMessage(R.string.error_contacting_server_retry)
	                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            if (!flag.value) {
	                                flag.value = true;
	                                dialog.dismiss();
	                            }
	                        }
	                    }).show();
	            }
			}					
		});
		if (progressDialog.isShowing() && !mActivity.isFinishing()) {
			progressDialog.dismiss();
        }
    }
    
    /**
     * With sharing enabled, lists every service except those the issue's library item disables,
     * plus WhatsApp when it is switched off in the app configuration or not installed. The pick is
     * passed to share. With sharing disabled, it goes straight to Email.
     */
    public void showSelectorDialog(boolean enableSharing) {
        if (enableSharing) {            
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.btn_share);            
            final ArrayList<ShareService> restrictions = new ArrayList<ShareService>();
            MyLibraryItem item = mArticle.getIssue().getMyLibraryItem();
            if (item.isArticleEmailSharingDisabled()) {
            	restrictions.add(ShareService.Email);            	
            }         
            if (item.isFacebookDisabled()) {
            	restrictions.add(ShareService.Facebook);            	
            }            
            if (item.isTwitterDisabled()) {
            	restrictions.add(ShareService.Twitter);            	
            }
            if (item.isEvernoteDisabled()) {
            	restrictions.add(ShareService.Evernote);            	
            }
            if (item.isInstapaperDisabled()) {
            	restrictions.add(ShareService.Instapaper);            	
            }
            if (item.isCopyArticleDisabled()) {
            	restrictions.add(ShareService.Copy);            	
            }
            if (!GApp.sInstance.getAppConfiguration().isWhatsAppEnabled() || false == WhatsAppSharing.isInstalled(mActivity)) {
                restrictions.add(ShareService.WhatsApp);
            }
            
            // Items keep enum order, since valuesExcept filters values() without reordering.
            final ArrayAdapter<ShareService> adapter = new ArrayAdapter<ShareService>(mActivity,
            		android.R.layout.select_dialog_item,
            		android.R.id.text1,
            		ShareService.valuesExcept(restrictions)) {

                @Override
	            public View getView(int position, View convertView, ViewGroup parent) {                        
	                // Each row gets its service icon; Copy and Email also get label text from
	                // resources, and the rest keep the adapter's default text for the enum value.
	                TextView tv = (TextView)super.getView(position, convertView, parent).findViewById(
	                        android.R.id.text1);

	                ShareService service = getItem(position);
	                switch (service) {
	                    case Twitter:
	                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_twitter, 0, 0, 0);
	                        break;
	                    case Facebook:
	                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_facebook, 0, 0, 0);
	                        break;
	                    case Instapaper:
	                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_instapaper, 0, 0, 0);
	                        break;
	                    case Evernote:
	                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_evernote, 0, 0, 0);
	                        break;
	                    case Copy:
	                        tv.setText(R.string.menu_copy);
	                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.copy, 0, 0, 0);
	                        break;
	                    case Email:
	                        tv.setText(R.string.email);
	                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_email, 0, 0, 0);
	                        break;
	                    case WhatsApp:
                            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_whatsapp, 0, 0, 0);
                            break;
	                }
	                
	                // An 8 dp gap converted to pixels, e.g. density 2.0 gives 16 px between icon
	                // and label.
	                int dp = (int)(8 * GApp.sInstance.getResources().getDisplayMetrics().density);
	                tv.setCompoundDrawablePadding(dp);

	                return tv;
	            }
            };
                     
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    share(adapter.getItem(which));
                }
            });

            // The dialog is posted to the UI thread so this method can be called from another
            // thread.
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    builder.create().show();
                }
            });
        } else {
            share(ShareService.Email);
        }
    }
    
    /**
     * Declaration order sets the order of the selector list.
     */
    public enum ShareService {
    	Copy,
        Email,
        Twitter,
        Facebook,
        Evernote,
        Instapaper,
        WhatsApp;

        /**
         * Gives the share-type code sent in the request for the four services that post through
         * sendText, and null for the others.
         */
        public static String getShare(ShareService type) {
            String result = null;
            switch (type) {
                case Twitter:
                    result = "twitter";
                    break;
                case Facebook:
                    result = "facebook";
                    break;
                case Instapaper:
                    result = "instapaper";
                    break;
                case Evernote:
                    result = "evernote";
                    break;
            }

            return result;
        }

        /**
         * Returns all values when the exclusion list is null or empty, otherwise the remaining
         * values in declaration order; a raw list is accepted and matched with contains.
         */
        public static ShareService[] valuesExcept(ArrayList exceptValues){
    		if (exceptValues == null || exceptValues.size() == 0) {
    			return values();
    		}
    		
    		final ArrayList<ShareService> list = new ArrayList<ShareService>();
    	    for (ShareService v : values()) {
    	    	if (!exceptValues.contains(v)) {
    	    		list.add(v);
    	    	}            
    	    }
    	    
    	    return list.toArray(new ShareService[list.size()]);
    	}
        
        /**
         * Case-sensitive match on lowercase keys; "copy", null and any unknown string give null.
         */
        public static ShareService tryParse(String parse) {
            if ("evernote".equals(parse)) {
                return ShareService.Evernote;
            } 
            if ("facebook".equals(parse)) {
                return ShareService.Facebook;
            } 
            if ("twitter".equals(parse)) {
                return ShareService.Twitter;
            }
            if ("email".equals(parse)) {
                return ShareService.Email;
            }
            if ("instapaper".equals(parse)) {
                return ShareService.Instapaper;
            }
            if ("whatsapp".equals(parse)) {
                return ShareService.WhatsApp;
            }
            return null;
        }
    }
}
