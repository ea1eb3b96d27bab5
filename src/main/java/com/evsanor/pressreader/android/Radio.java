/*
 * Plays a newspaper issue aloud one article at a time through a MediaPlayer, showing the article's
 * title and picture plus a thumbnail of its page with the article lit and the rest darkened.
 * onResume runs a network check, creates the player and starts a background load of the issue. The
 * current position lives in mIssue.mCurrentSection and mIssue.mCurrentArticle. Every navigation
 * path (buttons, keys, drags, flings, the section list, track completion) changes those two
 * indexes and then calls startPlaying, which fills a view, loads images and prepares the audio
 * asynchronously. onPrepared then starts playback, and a once-a-second progress tick updates the
 * time labels and enforces the free-listening limit. Reading-map frames record how much of each
 * article was heard.
 */
package com.evsanor.pressreader.android;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.AudioServiceUtils;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ArticleFrame;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.view.ArticleVoteControl;
import com.evsanor.pressreader.android.view.DotPager;
import com.evsanor.pressreader.android.view.PopupListView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Radio extends BaseReadingMapActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, AudioServiceUtils.AudioServiceListener {

    /**
     * Message code handled by mHandler to run mProgressUpdate; delayProgressUpdate removes any
     * queued one before sending, so at most one tick waits in the queue.
     */
    private final static int MESSAGE_PROGRESS_UPDATE = 1;
    /**
     * Scale percent appended to the picture URL when an article has no image bounds to compute a
     * fitting scale from.
     */
    private static final int ARTICLE_PREVIEW_DEFAULT = 150;
    /**
     * Upper cap on the computed picture scale percent, so a tiny image is not requested at more
     * than 300%.
     */
    private static final int ARTICLE_PREVIEW_MAX_SCALE = 300;
    /**
     * Height passed to getPageImageUrl when the page thumbnail is requested.
     */
    private static final int PAGE_PREVIEW_HEIGHT = 600;
    /**
     * 3,540,000 ms. A reported duration of zero or at least this long is treated as unusable: the
     * time-left label is hidden and the visible-area ratio falls back to the played time.
     */
    private static final long MAX_DURATION_ALLOWED = 59 * 60 * 1000; // 59 min

    /**
     * User-settings key read by showToolTip through isShowTips; dismissing the tip calls
     * setShowTips with this key.
     */
    private static final String PREF_POPUP_TOOLS_INVISIBILITY = "radio_popup_invisibility";

    /**
     * Page number of the thumbnail now loaded or loading; -1 makes the first article always
     * trigger a page download.
     */
    private int mCurrentPage = -1;
    /**
     * Section whose banner was last shown; -1 makes the first startPlaying show a banner and build
     * the dot pager.
     */
    private int mLastSection = -1;

    /**
     * Player position in ms at the latest progress tick; drives the free-limit check and the
     * visible-area ratio of the finished article.
     */
    private int mCurrentFrameDuration;
    /**
     * Duration in ms reported in onPrepared; stays 0 until the first article is prepared.
     */
    private int mCurrentFrameMaxDuration;
    /**
     * Reading-map item for the article now playing; its mVisibleAreaSize is set to the played
     * fraction when the article is left or the activity is destroyed.
     */
    private ArticleFrame.Item mCurrentFrameItem;
    /**
     * Set only by a successful order in showOrderPopup; once true, mProgressUpdate stops checking
     * the free limit.
     */
    private boolean mLicenseWasPurchased = false;
    /**
     * True from the loading task's onPreExecute until its result is stored, or until
     * onStopInternal cancels it; onResume neither reloads nor starts playback while it is set.
     */
    private boolean mIsIssueIniting = false;

    private ImageView mPagePreviewFog;
    /**
     * Overlay bitmap the size of the scaled page, reused across articles and recreated only when
     * that size changes.
     */
    private Bitmap mFogBitmap;
    /**
     * Highlighted article rectangle in thumbnail pixels; null means the next highlight is drawn at
     * once instead of animated from an old position.
     */
    private RectF mArticleRect;
    protected ImageView mPagePreview;

    /**
     * Formats millisecond positions as minutes and seconds, e.g. 125,000 ms becomes "2:05".
     */
    private SimpleDateFormat mPlaybackTimeFormat;
    private TextView mPlaybackLeft;
    private TextView mPlaybackPlayed;
    private ProgressBar mPlaybackProgress;

    private ImageView mPlaybackControlPrev;
    private ImageView mPlaybackControlPlay;
    private ImageView mPlaybackControlNext;
    private AudioManager mAudioManager;
    private SeekBar mVolumeSeekBar;

    private TextView mSectionTitle;

    private ProgressBar mProgressLoading;

    /**
     * Created in onCreate; runs progress ticks and the delayed UI runnables.
     */
    private Handler mHandler;
    protected ProgressDialog mProgressDialog;

    /**
     * Picture download for the current article; cancelled when a new article starts and in
     * onStopInternal.
     */
    private BitmapDownloaderTask mArticlePreviewTask;
    /**
     * Page thumbnail download; cancelled when the page changes and in onStopInternal.
     */
    private BitmapDownloaderTask mPagePreviewTask;

    /**
     * Direction of the drag in progress, set by the gesture listener's onScroll; ACTION_UP
     * navigates that way and clears it, and onFling clears it first.
     */
    public ScrollDirection mScrollDirection;

    private DotPager mDotPage;
    /**
     * Two article views used in turn: startPlaying fills the hidden one before showNext slides it
     * in.
     */
    protected ViewSwitcher mViewSwitcher;

    private HighlightMoveAnimation mHighlightMoveAnimation;

    /**
     * Loaded issue, null until the loading task succeeds; holds the current section and article
     * indexes and the set of articles opened under the free licence.
     */
    protected RadioItem mIssue;
    public Bitmap mPagePreviewBitmap;

    private String mTitle, mCid, mJumpToArticle;
    private Date mIssueDate;
    private PopupWindow mPopupReadingTips;
	private ArticleVoteControl mVoteControl;

    /**
     * Kept so onStopInternal can cancel a load that has not finished.
     */
    private AsyncTask<Void, Void, RadioItem> mInitItemTask;

    private MediaPlayer mMediaPlayer;
    /**
     * True once a data source has been set; startPlaying resets the player first in that case,
     * since a MediaPlayer only accepts setDataSource from the idle state.
     */
    private boolean mPlayerInitialized = false;

    /**
     * True when onStopInternal paused a playing player; onResume then resumes from the same
     * position instead of restarting the article.
     */
    protected boolean mPlayerPausedOnStop;
    /**
     * True after a pause through playPause; onPrepared then leaves a newly prepared article paused
     * instead of starting it.
     */
    private boolean mPlayerStopped = false;
    /**
     * Built on first use in showToc and reused; dropped in onStopInternal.
     */
    private PopupListView mTocPopup;

    /**
     * Screen-bright wake lock held while audio plays; null whenever it is not held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Separate handler used only for pauseRunnable, so its callbacks can be removed without
     * touching mHandler's queue.
     */
    private final Handler handler = new Handler();

    // Pauses playback when a call comes in
    private final AudioServiceUtils.IncomingCallsListener mIncomingCallsListener = new AudioServiceUtils.IncomingCallsListener() {
        @Override
        public void onCallStateChanged(boolean stateCalling) {
            // playPause toggles, so it is called only while the player is actually playing;
            // otherwise a ringing call would start playback.
            if (stateCalling && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                playPause();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getIntent().getStringExtra("issue_title");
        mCid = getIntent().getStringExtra("issue_cid");
        // A missing or unparsable date (parse throws on null too) finishes the activity before any
        // view is built.
        try {
            mIssueDate = new SimpleDateFormat("yyyyMMdd").parse(getIntent().getStringExtra("issue_date"));
        } catch (Exception e) {
            finish();
            return;
        }
        mJumpToArticle = getIntent().getStringExtra("issue_article_id");

        // Message codes map to runnables here; mProgressUpdate reschedules itself through
        // delayProgressUpdate while audio plays.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MESSAGE_PROGRESS_UPDATE:
                    mProgressUpdate.run();
                    break;
                }
            }
        };

        mPlaybackTimeFormat = new SimpleDateFormat("m:ss");

        initView();
    }

    @Override
    protected void onPause() {
        // Defers the stop work by one second; the pending runnable is removed again by onResume,
        // onStop and onDestroy, and removed here first so only one is ever pending.
        handler.removeCallbacks(pauseRunnable);
        handler.postDelayed(pauseRunnable, 1000);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning within the second cancels the deferred pause, so playback is not interrupted.
        handler.removeCallbacks(pauseRunnable);

        // Registered on every resume because onStopInternal unregisters it.
        AudioServiceUtils.listenForIncomingCalls(mIncomingCallsListener);
        
		new NetworkConnectionChecker(this)
			.setPositiveResult(new BaseChecker.OnPositiveResult() {
				@Override
				public void onPositiveResult() {
					GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/radio");

					// The player is created lazily here because Done and onDestroy release it and
					// set it to null.
					if (mMediaPlayer == null)
						initMediaPlayer();
					            
					// The issue is loaded once; onStopInternal cancels an unfinished load and
					// clears the flag, so the next resume starts it again.
					if (mIssue == null && !mIsIssueIniting) {
						initItem();
					}
					
					// Skipped while loading, since execute runs onPreExecute synchronously and the
					// task's onPostExecute starts playback itself. A player paused by
					// onStopInternal resumes from its position and ends the reading-map pause;
					// otherwise the current article is started from the beginning.
					if (!mIsIssueIniting && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
						if (mPlayerPausedOnStop) {
							stopReadingMapPausingTime();
							playPause();
						} else
							startPlaying(mViewSwitcher.getCurrentView());
					}
				}
			})
			.setNegativeResult(new BaseChecker.OnNegativeResult() {
				@Override
				public void onNegativeResult() {
					finish();
				}
			})
			.check();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The list is dismissed and reopened after 250 ms so showToc can size it for the new
        // configuration: width from the display, height from the main frame.
        if (mTocPopup != null && mTocPopup.isShowing()) {
            mTocPopup.dismiss();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {                    
                    showToc(findViewById(R.id.radio_toc));
                }
            }, 250);
        }

        // The tip keeps the dimension values for the new configuration.
        if (mPopupReadingTips != null && mPopupReadingTips.isShowing())
            mPopupReadingTips.update(
                    (int) getResources().getDimension(R.dimen.radio_tip_width), 
                    (int) getResources().getDimension(R.dimen.radio_tip_height));

        // The vote control redraws itself after the same 250 ms delay.
        mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				mVoteControl.updateView();
			}
		}, 250);
    }

    private void initView() {
        setContentView(R.layout.radio_listen);

        ((TextView) findViewById(R.id.radio_issue_title)).setText(String.format("%s %s", mTitle, new SimpleDateFormat("yyyy MMM dd").format(mIssueDate)));

        // Routes hardware volume changes to the music stream the player uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mPlaybackLeft = (TextView) findViewById(R.id.radio_playback_left);
        mPlaybackPlayed = (TextView) findViewById(R.id.radio_playback_played);
        mPlaybackProgress = (ProgressBar) findViewById(R.id.radio_playback_progress);

        mPlaybackControlPlay = (ImageView) findViewById(R.id.playback_control_play);
        mPlaybackControlPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });

        mPlaybackControlPrev = (ImageView) findViewById(R.id.playback_control_prev);
        mPlaybackControlPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevArticle();
            }
        });

        mPlaybackControlNext = (ImageView) findViewById(R.id.playback_control_next);
        mPlaybackControlNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextArticle();
            }
        });

        mSectionTitle = (TextView) findViewById(R.id.radio_issue_section);

        mPagePreview = (ImageView) findViewById(R.id.page_preview);
        mPagePreviewFog = (ImageView) findViewById(R.id.page_preview_fog);
        mHighlightMoveAnimation = new HighlightMoveAnimation();

        // Releases the player before finishing; onDestroy checks for null, so it is not released
        // twice.
        findViewById(R.id.radio_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                finish();
            }
        });
        findViewById(R.id.radio_toc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToc(v);
            }
        });

        mViewSwitcher = (ViewSwitcher) findViewById(R.id.article_preview_switcher);

        // Drags move the visible view and record a direction; flings navigate at once.
        final GestureDetector mGestureDetector = new GestureDetector(createGestureListener());

        mViewSwitcher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector.onTouchEvent(event)) {
                    //captured and processed by mGestureDetector, no more action required
                    return true;
                }

                // Every event is reported as consumed, including ACTION_DOWN, so the rest of the
                // gesture keeps reaching this listener and the detector. On ACTION_UP after a drag
                // the recorded direction is played; each navigation method first clears the margin
                // offsets of the view it is about to fill.
                boolean consumed = true;

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP: {
                    if (mScrollDirection != null) {
                        switch (mScrollDirection) {
                        case NextArticle:
                            playNextArticle();
                            break;
                        case PreviousArticle:
                            playPrevArticle();
                            break;
                        case NextSection:
                            playNextSection();
                            break;
                        case PreviousSection:
                            playPrevSection();
                            break;
                        }
                        mScrollDirection = null;
                    }
                }
                break;
                }
                return consumed;
            }
        });

        mDotPage = (DotPager) findViewById(R.id.dotPager);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mVolumeSeekBar = (SeekBar) findViewById(R.id.playback_control_volume);
        // The seek bar's range matches the music stream's own volume steps, so its progress is the
        // stream volume itself.
        mVolumeSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mVolumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes the level straight to the stream with no flags, so no system volume panel
                // appears.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });
        // Without focus the seek bar does not take D-pad left and right, which onKeyDown uses for
        // article navigation.
        mVolumeSeekBar.setFocusable(false);
        
        mVoteControl = (ArticleVoteControl) findViewById(R.id.vote_control);
        mVoteControl.setCid(mCid);
        mVoteControl.setDate(mIssueDate);

        findViewById(R.id.playback_control_mute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting progress fires onProgressChanged, which applies the volume.
                mVolumeSeekBar.setProgress(0);
            }
        });

        findViewById(R.id.playback_control_loud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVolumeSeekBar.setProgress(mVolumeSeekBar.getMax());
            }
        });
        mProgressLoading = (ProgressBar) findViewById(R.id.loading_progress);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mapped keys return true so the framework does no default handling; the volume keys move
		// the seek bar one step, clamped to 0..max, which in turn sets the stream volume.
		boolean handled = true;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			playNextArticle();
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        	playPrevArticle();
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
        	playPrevSection();
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        	playNextSection();
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:
        	mVolumeSeekBar.setProgress(Math.min(mVolumeSeekBar.getProgress() + 1, mVolumeSeekBar.getMax()));
        	break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	mVolumeSeekBar.setProgress(Math.max(mVolumeSeekBar.getProgress() - 1, 0));
        	break;
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        	playPause();
        	break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
				
		return handled;
	}

    private void initMediaPlayer() {
        // Creates and wires a player only when none exists; the partial wake lock keeps the CPU
        // running while it plays.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // For MEDIA_ERROR_UNKNOWN the player is reset and false is returned;
                    // MediaPlayer then calls onCompletion, which moves on to the next article.
                    // Other error codes return true, so no completion follows. The toast is
                    // skipped while finishing or while a phone call is active.
                    boolean result = true;
                    switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        mp.reset();
                        result = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                                    Toast.makeText(Radio.this, getString(R.string.dlg_article_playback_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                        default:
                            break;
                    }
                    return result;
                }
            });
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);

            // A fresh player has no data source, so the next startPlaying must not reset it.
            mPlayerInitialized = false;
        }
    }

    private void showToolTip() {
        // A new popup is built on every call while the setting allows it.
        if (GApp.sInstance.getUserSettings().isShowTips(PREF_POPUP_TOOLS_INVISIBILITY)) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View tipLayout = inflater.inflate(R.layout.radio_tip, null, false);

            mPopupReadingTips = new PopupWindow(tipLayout, (int) getResources().getDimension(R.dimen.radio_tip_width), (int) getResources().getDimension(R.dimen.radio_tip_height), true);
            mPopupReadingTips.setOutsideTouchable(true);
            mPopupReadingTips.setTouchable(true);
            mPopupReadingTips.setFocusable(true);
            // An empty background is given so the popup reacts to outside touches and can be
            // dismissed that way.
            mPopupReadingTips.setBackgroundDrawable(new BitmapDrawable());
            mPopupReadingTips.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override public void onDismiss() {
                    // Dismissal by any route writes the setting for this key.
                    GApp.sInstance.getUserSettings().setShowTips(PREF_POPUP_TOOLS_INVISIBILITY, true);
                }
            });

            tipLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mPopupReadingTips.dismiss();
                    return true;
                }
            });

            // Shown through a posted runnable instead of directly, and only while the activity is
            // not finishing.
            if (!mPopupReadingTips.isShowing() && !isFinishing()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {                        
                        mPopupReadingTips.showAtLocation((View) findViewById(R.id.main_frame), Gravity.CENTER, 0, 0);
                    }
                });                
            }
        }
    }

    /**
     * Loads the issue off the UI thread behind a cancelable progress dialog; cancelling the dialog
     * finishes the activity. On success it stores the issue, shows or hides voting, shows the tip
     * and starts the current article.
     */
    private void initItem() {
        mInitItemTask = new AsyncTask<Void, Void, RadioItem>() {
            @Override
            protected void onPreExecute() {
                mIsIssueIniting = true;

                mProgressDialog = ProgressDialog.show(Radio.this, "", getText(R.string.dlg_processing), true, true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            }

            @Override
            protected RadioItem doInBackground(Void... params) {
                RadioItem result = null;
                // RadioItem.Load runs on the background thread; a null result is handled in
                // onPostExecute.
                result = RadioItem.Load(mCid, mIssueDate);

                if (result != null && !TextUtils.isEmpty(mJumpToArticle)) {
                	setCurrentArticle(result);
                }

                return result;
            }

			// Walks every section and article, using the inclusive bounds noted at isLastArticle,
			// and stops at the first article matching either the base region id of that id in the
			// library's current issue layout or the jump id itself. For example, a match at
			// section 1, article 2 sets the indexes to 1 and 2. With no match the indexes stay as
			// Load left them.
			private void setCurrentArticle(RadioItem result) {
				MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().getCurrent();
				Article article = null;
				if (item != null) {
					Issue issue = item.getLayout();
					if (issue != null)
						article = issue.getArticleById(mJumpToArticle);
				}
				RadioItem.RadioArticle a;
				breakLoops:
				for (int i = 0; i < result.getSectionsCount() + 1; i++) {
					for (int j = 0; j < result.getArticlesCount(i) + 1; j++) {
						a = result.getArticle(i, j);
						if (article != null && findCurrentArticle(a, article.getBaseRegionId())) {
			                result.mCurrentSection = i;
			                result.mCurrentArticle = j;
			                break breakLoops;
						} else if (findCurrentArticle(a, mJumpToArticle)) {
	                        result.mCurrentSection = i;
	                        result.mCurrentArticle = j;
	                        break breakLoops;
						}
					}
				}
			}

            @Override
            protected void onPostExecute(RadioItem result) {
                // A section count of -1 is treated as an issue with no playable content: a message
                // is shown unless finishing or cancelled, and the activity finishes.
                if (result == null || result.getSectionsCount() == -1) {
                    if (!isFinishing() && !isCancelled())
                        Toast.makeText(Radio.this.getBaseContext(), R.string.no_radio, 1000).show();
                    finish();
                } else {
                    mIssue = result;
                    // Cleared before playback starts so a later onResume no longer treats the
                    // issue as loading.
                    mIsIssueIniting = false;
                    mProgressDialog.dismiss();

                    if (!isFinishing() && !isCancelled()) {
                    	mVoteControl.setVisibility(mIssue.isVoteDisabled() ? View.GONE : View.VISIBLE);
                    	
                        showToolTip();
                        startPlaying(mViewSwitcher.getCurrentView());
                    }
                }
            }
        }.execute();
    }

    /**
     * Matches case-insensitively against any of the article's four identifiers; a null article
     * never matches.
     */
    private boolean findCurrentArticle(RadioItem.RadioArticle a, String id) {
    	return a != null && ((id.equalsIgnoreCase(a.getRegionId()) || 
				id.equalsIgnoreCase(a.getKey()) ||
				id.equalsIgnoreCase(a.getLongId()) ||
				id.equalsIgnoreCase(a.getId())));        
    }

    private void playPause() {
        playPause(true);
    }

    /**
     * With changeState true this toggles: a playing player pauses, an idle one starts. With false
     * the branch follows the player's present state instead, so a stopped player gets the paused
     * icon and state and a playing one the playing icon and state. Starting is skipped entirely
     * while the phone is not idle. Pausing sets mPlayerStopped, which keeps onPrepared from
     * auto-starting later articles.
     */
    private void playPause(boolean changeState) {
        if (mMediaPlayer != null) {

            boolean value;

            if (changeState)
                value = mMediaPlayer.isPlaying();
            else
                value = !mMediaPlayer.isPlaying();

            if (value) {
                mPlayerStopped = true;
                mMediaPlayer.pause();
                unlockScreenSaver();
                AudioServiceUtils.abandonAudioFocus(this);
                mPlaybackControlPlay.setImageResource(android.R.drawable.ic_media_play);
            } else if (AudioServiceUtils.isTelephoneIdle()) {
                mPlayerStopped = false;
                AudioServiceUtils.requestAudioFocus(this, mMediaPlayer, this);
                // start runs on the app thread pool, so the first progress tick is posted with a
                // one-second delay rather than run at once.
                mMediaPlayerStart();
                lockScreenSaver();
                mPlaybackControlPlay.setImageResource(android.R.drawable.ic_media_pause);
                mHandler.postDelayed(mProgressUpdate, 1000);
            }
        }
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(pauseRunnable);
        onStopInternal();
        super.onStop();
    }

    /**
     * Shared by onStop and pauseRunnable. Saves the issue position, drops audio focus and the call
     * listener, pauses a playing player and notes that it did, releases the screen lock, cancels
     * the load and both downloads, closes popups and the dialog, and begins a reading-map pause
     * period.
     */
    private void onStopInternal() {
        if (mIssue != null) {
            mIssue.saveCurrentState();
        }
        AudioServiceUtils.abandonAudioFocus(this);
        AudioServiceUtils.stopListeningForCalls();
        AudioServiceUtils.abandonAudioFocus(this);

        // playPause pauses here because the player is playing; the next onResume toggles it back
        // on.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mPlayerPausedOnStop = true;
            playPause();
            unlockScreenSaver();
        } else {
            mPlayerPausedOnStop = false;
            unlockScreenSaver();
        }

        // Clearing the flag together with the task lets the next onResume call initItem again,
        // since mIssue is still null.
        if (mInitItemTask != null) {
            mInitItemTask.cancel(true);
            mInitItemTask = null;
            mIsIssueIniting = false;
        }

        if (mTocPopup != null && mTocPopup.isShowing()) {
            mTocPopup.dismiss();
            mTocPopup = null;
        }

        if (mProgressDialog!= null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mArticlePreviewTask != null) {
            mArticlePreviewTask.cancel(true);
            mArticlePreviewTask = null;
        }
        if (mPagePreviewTask != null) {
            mPagePreviewTask.cancel(true);
            mPagePreviewTask = null;
        }
        
        startReadingMapPausingTime();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(pauseRunnable);

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Records how much of the last article was heard: 90,000 ms played of 120,000 gives 0.75.
        // With a duration of 0 or at least 59 minutes the played time is used as the total, giving
        // 1.0.
        if (mCurrentFrameItem != null) {
            long areaDuration = (mCurrentFrameMaxDuration < MAX_DURATION_ALLOWED && mCurrentFrameMaxDuration != 0) ? mCurrentFrameMaxDuration : mCurrentFrameDuration;
            mCurrentFrameItem.mVisibleAreaSize = (float) mCurrentFrameDuration / (float) areaDuration;
        }

        super.onDestroy();
    }

    /**
     * The count methods return last valid indexes, not sizes: sections run 0..getSectionsCount()
     * and articles 0..getArticlesCount(section), both inclusive.
     */
    private boolean isLastArticle() {
        return (mIssue.mCurrentSection == mIssue.getSectionsCount() && mIssue.mCurrentArticle == mIssue.getArticlesCount(mIssue.mCurrentSection));
    }

    /**
     * Moves one article forward, wrapping to the next section: at article 3 of a section whose
     * getArticlesCount is 3 it goes to article 0 of the following section. At the very last
     * article it only releases the screen lock. The hidden view is filled before showNext, so the
     * incoming view already shows the new article as it slides in.
     */
    private void playNextArticle() {
        resetViewMargins(mViewSwitcher.getNextView(), 0);

        if (mIssue == null || isLastArticle()) {
            unlockScreenSaver();
            return;
        }

        if (mIssue.mCurrentArticle == mIssue.getArticlesCount(mIssue.mCurrentSection)) {
            mIssue.mCurrentArticle = 0;
            mIssue.mCurrentSection++;
        } else {
            mIssue.mCurrentArticle++;
        }

        mViewSwitcher.setInAnimation(this, R.anim.slide_left_in_750ms);
        mViewSwitcher.setOutAnimation(this, R.anim.slide_left_out_750ms);
        startPlaying(mViewSwitcher.getNextView());
        mViewSwitcher.showNext();
    }

    /**
     * Moves one article back; from article 0 of section 2 it goes to the last index of section 1.
     * Nothing happens at the first article of the first section.
     */
    private void playPrevArticle() {
        resetViewMargins(mViewSwitcher.getNextView(), 0);

        if (mIssue == null || (mIssue.mCurrentSection == 0 && mIssue.mCurrentArticle == 0))
            return;

        if (mIssue.mCurrentArticle == 0) {
            mIssue.mCurrentSection--;
            mIssue.mCurrentArticle = mIssue.getArticlesCount(mIssue.mCurrentSection);
        } else {
            mIssue.mCurrentArticle--;
        }

        mViewSwitcher.setInAnimation(this, R.anim.slide_right_in_750ms);
        mViewSwitcher.setOutAnimation(this, R.anim.slide_right_out_750ms);
        startPlaying(mViewSwitcher.getNextView());
        mViewSwitcher.showNext();
    }

    /**
     * Always lands on article 0 of the next section. startPlaying calls back here when the article
     * it finds is null, so empty sections are skipped until one has an article or the last section
     * is reached.
     */
    private void playNextSection() {
        resetViewMargins(mViewSwitcher.getNextView(), 0);

        if (mIssue == null || mIssue.mCurrentSection == mIssue.getSectionsCount())
            return;

        mIssue.mCurrentArticle = 0;
        mIssue.mCurrentSection++;

        mViewSwitcher.setInAnimation(this, R.anim.slide_up_in);
        mViewSwitcher.setOutAnimation(this, R.anim.slide_up_out);
        startPlaying(mViewSwitcher.getNextView());
        mViewSwitcher.showNext();
    }

    /**
     * Always lands on article 0 of the previous section, not on that section's last article.
     */
    private void playPrevSection() {
        resetViewMargins(mViewSwitcher.getNextView(), 0);

        if (mIssue == null || mIssue.mCurrentSection == 0)
            return;

        mIssue.mCurrentArticle = 0;
        mIssue.mCurrentSection--;

        mViewSwitcher.setInAnimation(this, R.anim.slide_down_in);
        mViewSwitcher.setOutAnimation(this, R.anim.slide_down_out);
        startPlaying(mViewSwitcher.getNextView());
        mViewSwitcher.showNext();
    }

    /**
     * Runs about once a second while audio plays. For a limited issue without purchase, once the
     * position passes the free seconds, each article not yet recorded either joins
     * mLicenseOpenedArticles and keeps playing or, when that set already holds
     * getFreeArticlesCount entries, pauses playback and offers an order. Integer division means a
     * free duration of 30 trips at 31,000 ms, not 30,001. Returning there skips rescheduling, so
     * ticks stop until playback restarts.
     */
    final Runnable mProgressUpdate = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mCurrentFrameDuration = mMediaPlayer.getCurrentPosition();

                if (!mLicenseWasPurchased && mIssue.isLimited()) {
                    if (mCurrentFrameDuration / 1000 > mIssue.getFreePlayDuration()) {

                        RadioItem.RadioArticle article = mIssue.getArticle(mIssue.mCurrentSection, mIssue.mCurrentArticle);
                        if (!mIssue.mLicenseOpenedArticles.contains(article.getId())) {

                            GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/radio/pay");

                            if (mIssue.mLicenseOpenedArticles.size() >= mIssue.getFreeArticlesCount()) {

                                playPause();
                                showOrderPopup();
                                return;
                            } else {
                                mIssue.mLicenseOpenedArticles.add(article.getId());
                            }
                        }
                    }
                }

                setPlaybackLeft(mMediaPlayer.getDuration(), mCurrentFrameDuration);
                mPlaybackPlayed.setText(mPlaybackTimeFormat.format(new Date(mCurrentFrameDuration)));
                mPlaybackProgress.setProgress(mCurrentFrameDuration);

                // Rescheduling only happens while playing, so a pause or the end of the article
                // stops the chain.
                delayProgressUpdate();
            }
        }
    };
    
    /**
     * Posted one second after onPause. If audio is still playing and the screen is on, the
     * activity was left while the user looked at another screen, so playback is stopped. With the
     * screen off it does nothing, and audio keeps playing.
     */
    private final Runnable pauseRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm.isScreenOn()) {
                    onStopInternal();
                }
            }
        }
    };

    /**
     * Called from startPlaying after prepareAsync, so the duration and position fields still
     * belong to the previous article. That article's frame is sent only if it was heard past the
     * free seconds; then a fresh frame is started for the new article along with its playing time.
     */
    private void initNewFrame() {
        if (mCurrentFrameDuration / 1000 > mIssue.getFreePlayDuration() && mCurrentFrameItem != null) {
            long areaDuration = (mCurrentFrameMaxDuration < MAX_DURATION_ALLOWED && mCurrentFrameMaxDuration != 0) ? mCurrentFrameMaxDuration : mCurrentFrameDuration;
            mCurrentFrameItem.mVisibleAreaSize = (float) mCurrentFrameDuration / (float) areaDuration;

            sendCurrentFrame();
        }
        mCurrentArticleFrame = new ArticleFrame();
        addFrames();
        startReadingMapPlayingTime();
    }
    
    @Override
    protected void addFrames() {
		// The new frame holds a single item keyed by the current article's region id.
		mCurrentFrameItem = ((ArticleFrame) mCurrentArticleFrame).addItem(mIssue.getArticle(mIssue.mCurrentSection, mIssue.mCurrentArticle).getRegionId(), 0, 1, 1);
    }
    
	@Override
	protected ReadingMapEntity initReadingMapEntity() {
		return ReadingMapEntity.createRadioEntity();
	}

    /**
     * Used by the section list. Ignored when already at the start of that section; otherwise it
     * jumps to article 0 and picks the slide direction by comparing section indexes.
     */
    protected void gotoSection(int sectionID) {
        if (mIssue == null || (sectionID == mIssue.mCurrentSection && mIssue.mCurrentArticle == 0))
            return;

        if (sectionID > mIssue.mCurrentSection) {
            mViewSwitcher.setInAnimation(this, R.anim.slide_up_in);
            mViewSwitcher.setOutAnimation(this, R.anim.slide_up_out);
        } else {
            mViewSwitcher.setInAnimation(this, R.anim.slide_down_in);
            mViewSwitcher.setOutAnimation(this, R.anim.slide_down_out);
        }
        mIssue.mCurrentArticle = 0;
        mIssue.mCurrentSection = sectionID;
        startPlaying(mViewSwitcher.getNextView());
        mViewSwitcher.showNext();
    }

    /**
     * Fills the given view for the article at the current indexes and prepares its audio;
     * onPrepared starts it. Order matters: the player is reset before the new data source is set,
     * and progress labels are cleared before the new article shows.
     */
    private void startPlaying(View view) {
        if (mPlayerInitialized)
            mMediaPlayer.reset();

        resetProgress();

        RadioItem.RadioArticle article = mIssue.getArticle(mIssue.mCurrentSection, mIssue.mCurrentArticle);
        if (article == null) {
            playNextSection();
        } else {
            TextView articleTitle = (TextView) view.findViewById(R.id.article_preview_title);
            ImageView articleImage = (ImageView) view.findViewById(R.id.article_preview_image);

            articleTitle.setText(article.getTitle());
            mVoteControl.updateView(article, article.getVoteUser(), article.getVoteLikeCount(), article.getVoteHateCount());
            // The old download is cancelled so its bitmap, if it still arrives, is recycled rather
            // than shown for the new article.
            if (mArticlePreviewTask != null)
                mArticlePreviewTask.cancel(true);
            articleImage.setImageBitmap(null);
            articleImage.setVisibility(View.GONE);

            if (article.getImageUrl() != null) {
                mArticlePreviewTask = new BitmapDownloaderTask(articleImage);
                mArticlePreviewTask.execute(article.getImageUrl() + "&scale=" + getArticleImageScale(article));
            }

            // The page thumbnail is fetched only when the page changes. Clearing mArticleRect
            // makes the highlight on a new page appear at once, while articles on the same page
            // get an animated move.
            if (article.getPage() != mCurrentPage) {
                if (mPagePreviewTask != null)
                    mPagePreviewTask.cancel(true);
                mCurrentPage = article.getPage();
                mArticleRect = null;
                mPagePreviewFog.setImageBitmap(null);
                mPagePreview.setImageBitmap(null);
                mPagePreviewTask = new BitmapDownloaderTask(mPagePreview);
                mPagePreviewTask.execute(mIssue.getPageImageUrl(PAGE_PREVIEW_HEIGHT, mCurrentPage));
            }
            RadioItem.Section section = mIssue.getSection(mIssue.mCurrentSection);
            mSectionTitle.setText(String.format("%s - %s", section.getTitle(), article.getPage()));

            final View viewSection = view.findViewById(R.id.section_frame);
            // On a section change the banner shows for two seconds, then fades out over one second
            // and is hidden, and the dot pager is rebuilt with one dot per article (last index +
            // 1). Within a section only the current dot moves.
            if (mLastSection != mIssue.mCurrentSection) {
                viewSection.setVisibility(View.VISIBLE);
                ((TextView) viewSection.findViewById(R.id.section_title)).setText(section.getTitle());
                if (viewSection.getAnimation() != null) {
                    viewSection.getAnimation().cancel();
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
                        alpha.setDuration(1000);
                        alpha.setInterpolator(new LinearInterpolator());
                        viewSection.startAnimation(alpha);
                        alpha.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                viewSection.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 2000);

                mLastSection = mIssue.mCurrentSection;

                mDotPage.initView(mIssue.getArticlesCount(mIssue.mCurrentSection) + 1, mIssue.mCurrentArticle);
            } else {
                mDotPage.setCurrentItem(mIssue.mCurrentArticle);
                viewSection.setVisibility(View.GONE);
            }

            // Any failure setting the source logs, releases the screen lock and returns before the
            // spinner, the initialised flag and the button states are updated; reading-map
            // bookkeeping is skipped too.
            try {
                mMediaPlayer.setDataSource(getBaseContext(), Uri.parse(article.getAudioUrl()));
                mMediaPlayer.prepareAsync();
                initNewFrame();
            } catch (Exception e) {
                e.printStackTrace();
                unlockScreenSaver();
                return;
            }
            mProgressLoading.setVisibility(View.VISIBLE);

            lockScreenSaver();

            mPlayerInitialized = true;

            if (mIssue.mCurrentSection == 0 && mIssue.mCurrentArticle == 0) {
                mPlaybackControlPrev.setEnabled(false);
            } else {
                mPlaybackControlPrev.setEnabled(true);
            }

            if (isLastArticle()) {
                mPlaybackControlNext.setEnabled(false);
            } else {
                mPlaybackControlNext.setEnabled(true);
            }

            // If the page is still downloading, the download's onPostExecute draws the highlight
            // once the page arrives.
            if (mPagePreviewTask == null || mPagePreviewTask.getStatus() != AsyncTask.Status.RUNNING) {
                showArticleHightlight();
            }
        }
    }

    /**
     * Returns the largest percent that fits the picture within the display width minus 50 px and
     * half the display height, capped at 300. On a 1080x1920 display a 515x400 image gives
     * min(1030/515, 960/400) = 2.0, so 200; a 200x100 image gives 515, capped to 300. Without
     * bounds it returns 150.
     */
    private int getArticleImageScale(RadioItem.RadioArticle article) {
        int articleSizePercent = 0;
        Rect rect = article.getImageBounds();
        if (rect != null) {
            float widthScale;
            float heightScale;

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            widthScale = (float) (display.getWidth() - 50) / rect.width();
            heightScale = ((float) display.getHeight() / 2) / rect.height();
            articleSizePercent = (int) (100 * Math.min(widthScale, heightScale));

            return Math.min(ARTICLE_PREVIEW_MAX_SCALE, articleSizePercent);
        } else
            return ARTICLE_PREVIEW_DEFAULT;
    }

    /**
     * Scales the page to the thumbnail's height: a 600 px thumbnail of a 1200x800 page gives
     * coefficient 0.5 and a 400x600 overlay. The overlay is cleared, clipped by XOR with the
     * article's rounded rectangle (everything except the article), and filled with black at alpha
     * 0x88, so only the article stays undimmed. If the bitmap cannot be allocated, the overlay is
     * removed and the rectangle is not updated.
     */
    private void showArticleHightlight() {
        final RadioItem.RadioArticle article = mIssue.getArticle(mIssue.mCurrentSection, mIssue.mCurrentArticle);
        RadioItem.RadioPage page = mIssue.getPage(mCurrentPage);

        if (article != null) {

            float scaleCoef = (float) mPagePreview.getHeight() / page.getHeight();

            int scaleHeight = (int) Math.ceil(page.getHeight() * scaleCoef);
            int scaleWidth = (int) Math.ceil(page.getWidth() * scaleCoef);

            if (mFogBitmap == null 
                    || mFogBitmap.getWidth() != scaleWidth 
                    || mFogBitmap.getHeight() != scaleHeight) {
                try {
                    mFogBitmap = Bitmap.createBitmap(scaleWidth, scaleHeight, Bitmap.Config.ARGB_4444);
                } catch (OutOfMemoryError e) {
                    mPagePreviewFog.setImageBitmap(null);
                    return;
                }
            }

            Canvas canvas = new Canvas(mFogBitmap);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            RectF oldArticleRect = mArticleRect;
            mArticleRect = article.getLayout().getRectF(scaleCoef);

            Path path = new Path();

            path.addRoundRect(mArticleRect, 4, 4, Path.Direction.CW);
            canvas.clipPath(path, Region.Op.XOR);
            canvas.drawARGB(0x88, 0, 0, 0);

            // The shared animation is reset first; with no previous rectangle the finished overlay
            // is shown directly, otherwise the animation redraws it frame by frame from the old
            // rectangle to the new one.
            mHighlightMoveAnimation.reset();
            if (oldArticleRect == null) {
                mPagePreviewFog.setImageBitmap(mFogBitmap);
            } else {
                mHighlightMoveAnimation.init(oldArticleRect, mArticleRect);
                mPagePreviewFog.startAnimation(mHighlightMoveAnimation);
            }
        }
    }

    /**
     * Draws one animation frame into the same overlay bitmap by moving each edge linearly: a left
     * edge going from 10 to 110 is at 35 when interpolatedTime is 0.25. invalidate is needed
     * because the bitmap changed in place.
     */
    private void showArticleHightlightMovement(RectF mFrom, RectF mTo, float interpolatedTime) {
        Canvas canvas = new Canvas(mFogBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        Path path = new Path();
        RectF mAnimatedPath = new RectF(mFrom);
        mAnimatedPath.left += (mTo.left - mFrom.left) * interpolatedTime;
        mAnimatedPath.top += (mTo.top - mFrom.top) * interpolatedTime;
        mAnimatedPath.right += (mTo.right - mFrom.right) * interpolatedTime;
        mAnimatedPath.bottom += (mTo.bottom - mFrom.bottom) * interpolatedTime;

        path.addRoundRect(mAnimatedPath, 4, 4, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.XOR);
        canvas.drawARGB(0x88, 0, 0, 0);

        mPagePreviewFog.invalidate();
    }

    /**
     * Also reached after an unknown playback error; at the last article playNextArticle only
     * releases the screen lock.
     */
    public void onCompletion(MediaPlayer mp) {
        mPlaybackControlPlay.setImageResource(android.R.drawable.ic_media_play);
        playNextArticle();
    }

    private void setPlaybackLeft(String text) {
        mPlaybackLeft.setText(text);
        mPlaybackLeft.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the absolute gap between duration and position, e.g. 185,000 and 60,000 give "2:05";
     * the absolute value keeps it non-negative if the position passes the duration. The label
     * becomes INVISIBLE, keeping its space, when the duration is not positive or either value
     * reaches 59 minutes.
     */
    private void setPlaybackLeft(long duration, long current) {
        mPlaybackLeft.setText(mPlaybackTimeFormat.format(new Date(Math.abs(duration - current))));
        mPlaybackLeft.setVisibility((duration > 0 && duration < MAX_DURATION_ALLOWED && current < MAX_DURATION_ALLOWED) ? View.VISIBLE : View.INVISIBLE);
    }

    private void resetProgress() {
        setPlaybackLeft(getString(R.string.media_000));
        mPlaybackPlayed.setText(R.string.media_000);
        mPlaybackProgress.setProgress(0);
        // The buffering bar is cleared too, since onBufferingUpdate fills it for each new source.
        mPlaybackProgress.setSecondaryProgress(0);
    }

    public void onPrepared(MediaPlayer mp) {
        if (!isFinishing()) {
            mProgressLoading.setVisibility(View.GONE);

            // The bar's range is set in milliseconds, matching the positions the progress tick
            // writes to it.
            mCurrentFrameMaxDuration = mMediaPlayer.getDuration();
            mPlaybackProgress.setMax(mCurrentFrameMaxDuration);
            setPlaybackLeft(mCurrentFrameMaxDuration, 0);

            // A user pause (mPlayerStopped) or an active call leaves the prepared article paused;
            // playPause later starts it.
            if (AudioServiceUtils.isTelephoneIdle() && !mPlayerStopped) {
                AudioServiceUtils.requestAudioFocus(this, mMediaPlayer, this);
                mMediaPlayerStart();
                lockScreenSaver();
                mPlaybackControlPlay.setImageResource(android.R.drawable.ic_media_pause);
                delayProgressUpdate();
            }
        }
    }

	/**
	 * Starts the player off the UI thread; the worker checks for finishing and a null player
	 * because Done or onDestroy may have released it before the task runs.
	 */
	private void mMediaPlayerStart() {
		GApp.sInstance.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing() && mMediaPlayer != null) {
					mMediaPlayer.start();
			    }				
			}
		});
	}

    /**
     * Called by the audio service with the player after it changes the player's state;
     * playPause(false) brings this screen's state and icon in line with it.
     */
    @Override
    public void audioServiceMediaPlayerStateChanged(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            playPause(false);
        }
    }

    /*
     * Updating seek bar
     */
    private void delayProgressUpdate() {
        // Removing first keeps a single pending tick even when this is called from several places.
        mHandler.removeMessages(MESSAGE_PROGRESS_UPDATE);
        Message message = new Message();
        message.what = MESSAGE_PROGRESS_UPDATE;
        mHandler.sendMessageDelayed(message, 1000);        
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    	// Maps the buffered percent onto the bar's millisecond range: with a max of 200,000, 40%
    	// gives 80,000.
    	mPlaybackProgress.setSecondaryProgress(Math.round((float)mPlaybackProgress.getMax() * percent / 100f));
    }

    /*
     * Offers to buy the issue once the free listening limit is reached
     */
    private void showOrderPopup() {
    	// Begins a reading-map pause, then asks to buy the issue named by the cid followed by its
    	// yyyyMMdd date. A successful order resumes the paused player, sets the purchase flag so
    	// the limit check stops, and ends the pause; a failed one leaves playback paused.
    	startReadingMapPausingTime();
        OrderHelper orderHelper = GApp.sInstance.getAccountController().createOrderHelper();

        orderHelper.setActivity(this);
        orderHelper.setIssue(String.format("%s%s", mCid, new SimpleDateFormat("yyyyMMdd").format(mIssueDate)));
        orderHelper.setOrderCompleteListener(new OrderHelper.OnOrderCompleteListener() {

            @Override
            public void onOrderComplete(boolean successfully) {
                if (successfully) {                	
                    playPause();
                    mLicenseWasPurchased = true;
                    stopReadingMapPausingTime();
                }
            }
        });
        orderHelper.setAuthorizationListener(new OrderHelper.OnAuthorizationListener() {
            @Override
            public void onRegister() {
                startActivity(GApp.sInstance.getPageController().getRegistrationIntent());
            }

            @Override
            public void onAuthorize() {
                startActivity(GApp.sInstance.getPageController().getAuthorization());
            }
        });

        orderHelper.confirmOrder();
    }

    /**
     * Builds the list once, one entry per section index 0..getSectionsCount() with the index as
     * its id, and on each call resizes it to at most 320 px wide and the main frame's height
     * before dropping it below the anchor.
     */
    private void showToc(View view) {
        if (mTocPopup == null) {
            mTocPopup = new PopupListView(view);

            PopupListView.IdString[] items = new PopupListView.IdString[mIssue.getSectionsCount() + 1];
            for (int i = 0; i < mIssue.getSectionsCount() + 1; i++) {
                items[i] = new PopupListView.IdString(String.format("%s", i), mIssue.getSection(i).getTitle());
            }

            mTocPopup.setItems(items);
            mTocPopup.hideTitle();
            mTocPopup.setOnListItemClickListener(new PopupListView.OnListItemClickListener() {

                @Override
                public void onListItemClick(String itemId) {

                    mTocPopup.dismiss();
                    // The id is the section index written when the list was built, so it parses
                    // straight back into gotoSection.
                    gotoSection(Integer.parseInt(itemId));
                }
            });
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        mTocPopup.setWidth(Math.min(display.getWidth(), 320));
        mTocPopup.setHeight(findViewById(R.id.main_frame).getHeight());

        mTocPopup.showAsDropDown(view);
    }

    void lockScreenSaver()
    {
        // Acquires only when none is held, so repeated calls keep a single lock and one unlock
        // releases it.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "PressReader newspaper reading");
            wakeLock.acquire();
        }
    }

    void unlockScreenSaver()
    {
        // Does nothing when no lock is held, so it may be called on every stop path.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Sets the same margin on all sides of the view
     * */
    private void resetViewMargins(View v, int margin) {
        // Used with 0 to clear margin offsets left on a view by a pre-Honeycomb drag.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.setMargins(margin, margin, margin, margin);
        v.setLayoutParams(lp);
    }

    /**
     * Creates gesture listener for preview pages
     * @return OnGestureListener
     */
    private GestureDetector.OnGestureListener createGestureListener() {
        return new GestureListener();
    }

    // Gestures listener
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * API 11 and later move the view through its layout properties; older versions shift its
         * margins instead.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 
                    onScrollInternal(e1, e2, distanceX, distanceY) : onScrollInsternal_2x(e1, e2, distanceX, distanceY);
        }

        /**
         * While no direction is set, the larger of the two distances picks the axis; once a
         * horizontal direction is recorded the drag stays horizontal, otherwise it is vertical. A
         * positive distance means the finger moved left or up, giving next article or next
         * section, and the view is shifted to follow the finger. Drags toward a boundary are not
         * consumed and do not move the view.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) 
        private boolean onScrollInternal(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean consumed = false;

            if (mIssue != null) {

                View v = mViewSwitcher.getCurrentView();
                if  (mScrollDirection == null && Math.abs(distanceX) > Math.abs(distanceY) 
                    || ScrollDirection.isHorizontalDirection(mScrollDirection)) {

                    if (distanceX < 0 && mIssue.mCurrentArticle == 0 && mIssue.mCurrentSection == 0 || distanceX > 0 && isLastArticle())
                        return consumed;

                    mScrollDirection = distanceX > 0 ? ScrollDirection.NextArticle : ScrollDirection.PreviousArticle;

                    v.setLeft(v.getLeft() - (int) distanceX);
                    v.setRight(v.getRight() - (int) distanceX);
                } else {
                    if (distanceY < 0 && mIssue.mCurrentSection == 0 || distanceY > 0 && mIssue.mCurrentSection == mIssue.getSectionsCount())
                        return consumed;

                    mScrollDirection = distanceY > 0 ? ScrollDirection.NextSection : ScrollDirection.PreviousSection;

                    v.setTop(v.getTop() - (int) distanceY);
                    v.setBottom(v.getBottom() - (int) distanceY);
                }
                consumed = true;
            }
            
            return consumed;
        }

        /**
         * Same rules as the API 11 path, but the offset is applied as margins, which persist until
         * resetViewMargins clears them before the next navigation.
         */
        private boolean onScrollInsternal_2x(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean consumed = false;

            if (mIssue != null) {

                View v = mViewSwitcher.getCurrentView();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                if  (mScrollDirection == null && Math.abs(distanceX) > Math.abs(distanceY) 
                    || ScrollDirection.isHorizontalDirection(mScrollDirection)) {

                    if (distanceX < 0 && mIssue.mCurrentArticle == 0 && mIssue.mCurrentSection == 0 || distanceX > 0 && isLastArticle())
                        return consumed;

                    mScrollDirection = distanceX > 0 ? ScrollDirection.NextArticle : ScrollDirection.PreviousArticle;

                    lp.leftMargin -= (int) distanceX;
                } else {
                    if (distanceY < 0 && mIssue.mCurrentSection == 0 || distanceY > 0 && mIssue.mCurrentSection == mIssue.getSectionsCount())
                        return consumed;

                    mScrollDirection = distanceY > 0 ? ScrollDirection.NextSection : ScrollDirection.PreviousSection;
                    lp.topMargin -= (int) distanceY;
                }
                v.setLayoutParams(lp);
                consumed = true;
            }
            
            return consumed;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Cleared so the ACTION_UP that ends the fling does not navigate a second time.
            mScrollDirection = null;

            // The dominant axis decides: leftward velocity plays the next article, upward the next
            // section. Boundaries are left to the navigation methods.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (velocityX < 0) {
                    playNextArticle();
                } else {
                    playPrevArticle();
                }
            } else {
                if (velocityY < 0) {
                    playNextSection();
                } else {
                    playPrevSection();
                }
            }
            return true;
        }
    }

    /**
     * Moves the highlight over 750 ms at a constant rate; init must set both rectangles before it
     * starts, and showArticleHightlight resets and reuses this one instance.
     */
    class HighlightMoveAnimation extends Animation {
        private RectF mFrom;
        private RectF mTo;

        public HighlightMoveAnimation() {
            setInterpolator(new LinearInterpolator());
            setDuration(750);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            showArticleHightlightMovement(mFrom, mTo, interpolatedTime);
        }

        public void init(RectF from, RectF to) {
            mFrom = from;
            mTo = to;
        }
    }

    /**
     * Downloads one image URL into the view it was built for; the view is held weakly, so a view
     * that is gone is not kept in memory by a slow download.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> mImageView;

        public BitmapDownloaderTask(ImageView imageView) {
            mImageView = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap downloadedBitmap = null;

            InputStream in = null;
            try {
                URL url = new URL(params[0]);
                in = (InputStream) url.getContent();

                // Decoding is skipped once the activity is finishing, the task is cancelled or the
                // view is gone; any failure, out-of-memory included, is logged and yields null.
                if (isFinishing() || isCancelled() || mImageView.get() == null) {
                    return null;
                } else {
                    downloadedBitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeStream(in);
            }

            return downloadedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Bitmaps no longer wanted are recycled rather than left to memory pressure.
            if (isCancelled() || isFinishing()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
            ImageView imageView = mImageView.get();
            if (imageView != null) {
                // Only a real bitmap makes the view visible; the article picture was hidden in
                // startPlaying and stays hidden when the download fails.
                if (bitmap != null) {
                    imageView.setVisibility(View.VISIBLE);
                }
                imageView.setImageBitmap(bitmap);
                // The page thumbnail now has its size, so the highlight deferred in startPlaying
                // is drawn here.
                if (imageView == mPagePreview) {
                    mPagePreviewBitmap = bitmap;
                    showArticleHightlight();
                }
            } else if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Pending drag direction; ACTION_UP plays it and then clears it.
     */
    private enum ScrollDirection {
        NextArticle, PreviousArticle, NextSection, PreviousSection;

        public static boolean isHorizontalDirection(ScrollDirection scrollDirection) {
            // Null is not horizontal, so a new drag picks its axis from the distances.
            return scrollDirection == NextArticle || scrollDirection == PreviousArticle;
        }
    }

}
