/*
 * Compound view for voting on a radio article, with up and down buttons and a bar that splits its
 * width between like and hate counts. updateView stores the article and redraws. A click sends the
 * vote through PRRequests on an AsyncTask, along with the cid and date set earlier. The result
 * updates the article's stored vote data, and it updates the view only if that article is still
 * shown.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.RadioItem;

import java.util.Date;

public class ArticleVoteControl extends LinearLayout {

	private String mCid;
	private Date mDate;
	private RadioItem.RadioArticle mArticle;
	
	private ImageView mVoteUp;
	private ImageView mVoteDown;

	private LinearLayout mBarLayout;
	private TextView mBarTextUp;
	private TextView mBarTextDown;
	private ImageView mBarImageUp;
	private ImageView mBarImageDown;

	/**
	 * At most one vote request is tracked, and a running one is cancelled when a new vote starts.
	 */
	private AsyncTask<Integer, Void, Integer[]> updateTask;
	
	public ArticleVoteControl(Context context) {
		super(context);
		initView(context);
	}
	
	public ArticleVoteControl(Context context,	AttributeSet attrs) {
		super(context, attrs);

		initView(context);
		
	}

	private void initView(Context context){
		View view = LayoutInflater.from(context).inflate(R.layout.vote_control, null);
        // Inflated without a parent, so its layout params are set here before addView.
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(view);
        
        mVoteUp = (ImageView) findViewById(R.id.vote_up);
        mVoteUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				vote(1);
			}
		});
        mVoteDown = (ImageView) findViewById(R.id.vote_down);
        mVoteDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				vote(-1);
			}
		});

        mBarLayout = (LinearLayout) findViewById(R.id.vote_bar_layout);
        // The bar stays hidden until at least one count is non-zero.
        mBarLayout.setVisibility(INVISIBLE);
        mBarTextUp = (TextView) findViewById(R.id.vote_bar_up_text);
        mBarTextDown = (TextView) findViewById(R.id.vote_bar_down_text);
        mBarImageUp = (ImageView) findViewById(R.id.vote_bar_up);
        mBarImageDown = (ImageView) findViewById(R.id.vote_bar_down);
        
	}
	
	public void setCid(String cid){
		mCid = cid;
	}
	
	public void setDate(Date date){
		mDate = date;
	}
	
	/**
	 * Redraws from the stored article's vote data, and does nothing before an article has been
	 * set.
	 */
	public void updateView(){
		if(mArticle != null){
			updateView(mArticle, mArticle.getVoteUser(), mArticle.getVoteLikeCount(),mArticle.getVoteHateCount());
		}
	}
	
	/**
	 * A vote of 1 selects the up icon and -1 the down icon; any other value selects neither.
	 */
	public void updateView(final RadioItem.RadioArticle article, int vote,  int voteUp, final int voteDown){
		mArticle = article;
		
		mVoteUp.setImageResource(vote == 1 ? R.drawable.vote_up_sel : R.drawable.vote_up);
        mVoteDown.setImageResource(vote == -1 ? R.drawable.vote_down_sel : R.drawable.vote_down);
        
		
		if(voteUp == 0 && voteDown == 0){
			mBarLayout.setVisibility(INVISIBLE);
		}else{
	        mBarLayout.setVisibility(VISIBLE);
			// The measured width is 0 before the first layout pass, and then both bars get width
			// 0. Example: with width 300, 2 likes and 1 hate give 300*2/3=200 and 300*1/3=100,
			// using integer division.
			int layoutWidth = mBarLayout.getMeasuredWidth();
			ViewGroup.LayoutParams param;
	        if(voteUp != 0){
	 	        mBarImageUp.setVisibility(VISIBLE);
	        	param = mBarImageUp.getLayoutParams();
	        	param.width = layoutWidth * voteUp / (voteUp + voteDown) ;
	        	mBarImageUp.setLayoutParams(param);
	        }else
	        	mBarImageUp.setVisibility(GONE);

	        if(voteDown != 0){
		        mBarImageDown.setVisibility(VISIBLE);
		        param = mBarImageDown.getLayoutParams();
	        	param.width = layoutWidth * voteDown / (voteUp + voteDown) ;
	        	mBarImageDown.setLayoutParams(param);
	        }else
		        mBarImageDown.setVisibility(GONE);
	        
	        mBarTextUp.setText(String.format("%s", voteUp));
	        mBarTextDown.setText(String.format("%s", voteDown));
	        
		}
	}
	
	/**
	 * The click listeners pass 1 or -1, and nothing is sent until an article is set.
	 */
	private void vote(int vote){
		if(mArticle != null){
			if(updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING)
				updateTask.cancel(true);
				
			// The article is captured so that a late response updates the article that was voted
			// on, not whichever one is shown by then.
			final RadioItem.RadioArticle article = mArticle;
			updateTask = new AsyncTask<Integer, Void, Integer[]>(){
				@Override
				protected Integer[] doInBackground(Integer... params) {
					return PRRequests.ArticleSendVote(mCid, mDate, article.getId(), params[0]);
				}
				@Override
				protected void onPostExecute(Integer[] result) {
					if(isCancelled() || result == null)
						return;
					// result holds the user's vote, the like count and the hate count, in that
					// order. The voted article's stored data is updated from it, and the view too
					// while it still shows that article.
					if(mArticle == article)
						updateView(article, result[0], result[1], result[2]);
					article.updateVoteData(result[0], result[1], result[2]);
				}
			};
			updateTask.execute(vote);
		}
	}
}
