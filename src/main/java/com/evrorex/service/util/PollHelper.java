/*
 * Shows polls from the session config as full-screen dialogs, with content that depends on each
 * poll's status. buildPoll finds or reuses a cached Poll for a poll id and starts a
 * PollBuildDialogTask. That task fetches the status from a server off the UI thread, then on the
 * UI thread builds the dialog frame and fills its white content container. The container gets a
 * state label, the question with answer buttons, or a results web page. Tapping an answer posts a
 * vote in the background and shows the results once the server accepts it; the close button
 * dismisses the dialog with a sound.
 */
package com.evrorex.service.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrorex.service.config.transfer.PollStatusModel;
import com.evrorex.service.config.transfer.SLPollAnswerModel;
import com.evrorex.service.config.transfer.SLPollModel;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.ABWebView;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.ui.helper.WebViewHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Eager singleton; the Poll cache beside it is a static field, so every caller shares the same
 * cached polls.
 */
public class PollHelper {
	
		//Singleton
		
		private static PollHelper instance = new PollHelper();
		
		/**
		 * Private so the only instance is the one created when the class loads.
		 */
		private PollHelper() {
			
		}

		/**
		 * Returns the single instance created at class load.
		 */
		public static PollHelper getInstance() {
			return instance;
		}
		
		//End Singleton
		
		private static CompactMap<String,Poll> pollMap = new CompactMap<String,Poll>();
		
		
		/**
		 * Finds the config poll whose code matches pollCode and builds it. For example, with polls
		 * A and B where B matches, the search starts on A, checks A again at key 0, then B at key
		 * 1, and stops there.
		 */
		public void buildPoll(Context context, String pollCode)
		{
			// The getValue(0) below needs at least one poll, so a null or empty poll list builds
			// nothing.
			if(Session.getInstance().getConfig().getPolls() != null && Session.getInstance().getConfig().getPolls().size() >= 1)
			{	
				int size = Session.getInstance().getConfig().getPolls().size();
				
				// Starting from the first poll means a match at index 0 ends the loop before it
				// steps at all.
				SLPollModel pollModel = Session.getInstance().getConfig().getPolls().getValue(0);
				
				int i = 0;
				// The loop stops on the first match or once every key up to size has been tried.
				while(!hasPollCode(pollModel, pollCode) && i < size) {
					String key = Session.getInstance().getConfig().getPolls().getKey(i);
					pollModel = Session.getInstance().getConfig().getPolls().get(key);
					i++;
				} 
				
				// When no poll has the code, the loop ends on a poll that does not match, and none is
				// built. A poll without an id is not built either.
				if(hasPollCode(pollModel, pollCode) && pollModel.getPollId() != null)
				{	
					buildPoll(context,pollModel);
				}
			}
		}
		
		/**
		 * get(key) may return null, and a poll may have no code.
		 */
		private boolean hasPollCode(SLPollModel pollModel, String pollCode)
		{
			// String.matches treats pollCode as a regular expression that must match the whole
			// poll code, so a plain code has to equal it exactly.
			return pollModel != null && pollModel.getPollCode() != null && pollModel.getPollCode().matches(pollCode);
		}
		
		/**
		 * Polls are cached by poll id, so a second call for the same id reuses the Poll, its voted
		 * flag and its answer state, but still gets a fresh task and dialog. The cached Poll keeps
		 * the context it was first built with. Callers must pass a model with a non-null id, which
		 * buildPoll(context, code) checks.
		 */
		public void buildPoll(Context context, SLPollModel pollModel)
		{	
			Poll poll = null;
			
			if(pollMap.containsKey(pollModel.getPollId()))
			{
				poll = pollMap.get(pollModel.getPollId());				
			}
			else
			{	
				poll = new Poll(context,pollModel);
				pollMap.put(pollModel.getPollId(), poll);
			}
			
			// A new task is made on each call because an AsyncTask instance can be executed only
			// once.
			PollBuildDialogTask task = new PollBuildDialogTask();
			task.setup(context, poll);
			task.execute();
			
		}
		
		/**
		 * Builds a 3 by 3 weighted grid in the poll's dialog. The centre cell holds a padded
		 * scroll view around a white vertical LinearLayout, which becomes the poll's view
		 * container, plus a close button pinned top right. It reads poll.getDialog(), so the
		 * dialog must be set first. On a large screen the centre takes 70% of the height and 60%
		 * of the width. If either side is under 800 px, it takes 90% of each.
		 */
		public void buildDialog(final Context context, final Poll poll) 
		{	
			int verticalTopViewWeight = 15;
			int verticalMiddleViewWeight = 70;
			int verticalBottomViewWeight = 15;
			
			int horizontalLeftViewWeight = 20;
			int horizontalInnerViewWeight = 60;
			int horizontalRightViewWeight = 20;
			
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			
			// Below 800 px in either dimension the side margins shrink to 5% so the card has room.
			if(metrics.widthPixels < 800 || metrics.heightPixels < 800)
			{
				verticalTopViewWeight = 5;
				verticalMiddleViewWeight = 90;
				verticalBottomViewWeight = 5;
				
				horizontalLeftViewWeight = 5;
				horizontalInnerViewWeight = 90;
				horizontalRightViewWeight = 5;			
			}
			
			//Vertical Layout view (3 rows)
			LinearLayout outerVerticalView = new LinearLayout(context);
			// A weight sum of 100 lets the weights read as percentages. Children use size 0 along
			// the orientation, so their weight alone sets their size.
			outerVerticalView.setWeightSum(100);
			outerVerticalView.setOrientation(LinearLayout.VERTICAL);
			outerVerticalView.setBackground(new ColorDrawable(Color.TRANSPARENT));
			
			LinearLayout.LayoutParams outerVerticalViewParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			outerVerticalView.setLayoutParams(outerVerticalViewParams);
			
			//Top row in our linear layout
			RelativeLayout topView = new RelativeLayout(context);
			topView.setBackground(new ColorDrawable(Color.TRANSPARENT));
			LinearLayout.LayoutParams topViewParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 0, verticalTopViewWeight);
			topView.setLayoutParams(topViewParams);
			
			//Bottom row in our linear layout
			RelativeLayout bottomView = new RelativeLayout(context);
			bottomView.setBackground(new ColorDrawable(Color.TRANSPARENT));
			LinearLayout.LayoutParams bottomViewParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 0, verticalBottomViewWeight);
			bottomView.setLayoutParams(bottomViewParams);
			
			//middle Horizontal container
			LinearLayout outerHorizontalView = new LinearLayout(context);
			outerHorizontalView.setWeightSum(100);
			outerHorizontalView.setOrientation(LinearLayout.HORIZONTAL);
			outerHorizontalView.setBackground(new ColorDrawable(Color.TRANSPARENT));
			
			LinearLayout.LayoutParams outerViewParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 0, verticalMiddleViewWeight);
			outerHorizontalView.setLayoutParams(outerViewParams);
			
			
			//Left Middle Horizontal View
			RelativeLayout leftView = new RelativeLayout(context);
			leftView.setBackground(new ColorDrawable(Color.TRANSPARENT));
			LinearLayout.LayoutParams leftViewParams = new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, horizontalLeftViewWeight);
			leftView.setLayoutParams(leftViewParams);
			
			//Right Middle Horizontal View
			RelativeLayout rightView = new RelativeLayout(context);
			rightView.setBackground(new ColorDrawable(Color.TRANSPARENT));
			LinearLayout.LayoutParams rightViewParams = new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, horizontalRightViewWeight);
			rightView.setLayoutParams(rightViewParams);
			
			//Middle Horizontal View
			RelativeLayout innerView = new RelativeLayout(context);
			innerView.setBackground(new ColorDrawable(Color.TRANSPARENT));
			LinearLayout.LayoutParams innerViewParams = new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, horizontalInnerViewWeight);
			innerView.setLayoutParams(innerViewParams);
			
			//A scroll view so our content doesn't get hidden.
			ScrollView scrollView = new ScrollView(context);
			
			
			// The 16 dp padding is converted to pixels, so the gap is the same physical size on
			// any screen density.
			int paddingBottom = ConvertHelper.pixelsFromDip(16, context);
			int paddingTop = ConvertHelper.pixelsFromDip(16, context);
			int paddingLeft = ConvertHelper.pixelsFromDip(16, context);
			int paddingRight = ConvertHelper.pixelsFromDip(16, context);
			
			scrollView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			
			scrollView.setVerticalFadingEdgeEnabled(false);
			scrollView.setHorizontalFadingEdgeEnabled(false);
			scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

			
			RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			scrollView.setBackground(new ColorDrawable(Color.TRANSPARENT));
			scrollView.setLayoutParams(scrollViewParams);
			
					
			LinearLayout view = new LinearLayout(context);
			LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			view.setLayoutParams(viewParams);	
			
			view.setBackgroundColor(Color.WHITE);
			view.setOrientation(LinearLayout.VERTICAL);
			
			
			scrollView.addView(view);
			
			final Button closeButton = new Button(context);
			Resources resources = context.getResources();
			// The drawable is looked up by name at run time, so the app package must contain a
			// drawable called btn_close.
			int id = resources.getIdentifier("btn_close", "drawable",  context.getPackageName());
			closeButton.setBackground(resources.getDrawable(id));
			
			
			RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
					ConvertHelper.pixelsFromDip(32, context), ConvertHelper.pixelsFromDip(32, context));
			closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeButton.setLayoutParams(closeButtonParams);
			
			// In a RelativeLayout, later children draw on top, so adding the button after the
			// scroll view keeps it above the content.
			innerView.addView(scrollView);
			innerView.addView(closeButton);
			
			outerHorizontalView.addView(leftView);
			outerHorizontalView.addView(innerView);
			outerHorizontalView.addView(rightView);
			
			outerVerticalView.addView(topView);
			outerVerticalView.addView(outerHorizontalView);
			outerVerticalView.addView(bottomView);
			
			Dialog dlg = poll.getDialog();		    
		    // requestWindowFeature must come before setContentView, or Android throws an
		    // AndroidRuntimeException.
		    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    dlg.setContentView(outerVerticalView);
		    
		    //Dialog
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The window is stretched to fill the screen with a transparent background, so only
			// the white centre card shows and the grid weights measure against the full screen.
			WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			dlg.getWindow().setAttributes(lp);
		    
		    poll.setDialog(dlg);
		    // Every state builder writes into this white LinearLayout.
		    poll.setViewContainer(view);
		    
		    // The listener closes this dialog instance with the context given here.
		    PollCloseButtonListener closeButtonListener = new PollCloseButtonListener(context, dlg);
		    closeButton.setOnClickListener(closeButtonListener);

		}

		/**
		 * Holds the context and dialog for closeDialog, which casts the context to Activity, so
		 * the context must be an Activity.
		 */
		public class PollCloseButtonListener implements View.OnClickListener
		{
			private Dialog dialog;
			private Context context;
			
			public PollCloseButtonListener(Context context, Dialog dialog) {
				this.dialog = dialog;
				this.context = context;
			}
			
			public void onClick(View v) {
				closeDialog(context, dialog);
			}
			
		}
		
		/**
		 * The pending, cancelled and unknown builders each clear the container and put in a single
		 * label.
		 */
		public void buildUnknownState(Context context, Poll poll)
		{
			ViewGroup view = poll.getViewContainer();
			
			TextView text = new TextView(context);
			text.setText("UNKNOWN");
			
			view.removeAllViews();
			view.addView(text);
		}
		
		public void buildPendingState(Context context, Poll poll)
		{
			ViewGroup view = poll.getViewContainer();
			
			TextView text = new TextView(context);
			text.setText("PENDING");
			
			view.removeAllViews();
			view.addView(text);
		}
		
		/**
		 * Closed and voted polls both end up on the results web page.
		 */
		public void buildClosedState(Context context, Poll poll)
		{
			buildResults(context, poll);
		}
		
		public void buildCancelledState(Context context, Poll poll)
		{
			ViewGroup view = poll.getViewContainer();
			
			TextView text = new TextView(context);
			text.setText("CANCELLED");
			
			view.removeAllViews();
			view.addView(text);
		}
		
		/**
		 * Adds the question label at 1.8 times the default text size, then answer buttons for
		 * answer types 3 and 9. Any other answer type shows only the question. It does not clear
		 * the container first, because buildDialog has just made a new, empty one.
		 */
		public void buildOpenState(Context context, Poll poll)
		{
			
			int pixels = ConvertHelper.pixelsFromDip(5, context);
			
			TextView questionTextView = new TextView(context);
			questionTextView.setText(poll.getPollModel().getQuestionText());
			
			questionTextView.setPadding(pixels, pixels, pixels, pixels);
			questionTextView.setTypeface(null, Typeface.BOLD);
			// getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX to keep the
			// unit the same. For example, 14 sp at density 2 is 28 px, which becomes 50.4 px.
			float size = questionTextView.getTextSize();
			
			questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 1.8f);
			
			
			poll.getViewContainer().addView(questionTextView);
		
			// Answer types 3 and 9 are shown as a list of answer buttons
			switch(poll.getPollModel().getAnswerType())
			{
				case 3:
				case 9:
				{
					buildMultpleChoice(context, poll);
				}
				break;
				
			}
		}
		
		/**
		 * Adds one full-width button per answer, in list order. Each button is tagged with its
		 * answer id and submits that answer when tapped. It does nothing when the poll has no view
		 * container.
		 */
		public void buildMultpleChoice(Context context, Poll poll)
		{
			View view = poll.getViewContainer();
			
			if(view != null)
			{
				LinearLayout answerView = new LinearLayout(context);
				answerView.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				answerView.setLayoutParams(params);
				
				
				// An empty answer list still adds an empty answer layout.
				if(poll.getPollModel().getPollAnswers().size() > 0)
				{
					int size = poll.getPollModel().getPollAnswers().size();	
					
					for(int i = 0; i < size; i++)
					{
						SLPollAnswerModel answerModel = poll.getPollModel().getPollAnswers().get(i);
						
						Button answerButton = new Button(context);
						LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						
						int pixels = ConvertHelper.pixelsFromDip(5, context);
						
						// Only the last button gets a bottom margin. This leaves 5 dp between
						// buttons rather than 10 dp, plus 5 dp under the last one. For example,
						// with three answers only the third gets the bottom margin.
						if(i + 1 == size)
							answerParams.setMargins(pixels, pixels, pixels, pixels);
						else
							answerParams.setMargins(pixels, pixels, pixels, 0);
								
						
						answerButton.setLayoutParams(answerParams);
						
						// Concatenating with an empty string turns the answer text into a String
						// for setText.
						answerButton.setText(answerModel.getText() + "");
						answerButton.setTag(answerModel.getAnswerId());
						
						PollAnswerButtonListener answerListener = new PollAnswerButtonListener(context, poll, answerModel);
						answerButton.setOnClickListener(answerListener);
						answerView.addView(answerButton);
					}
				}
				
				// The answers are added only when the container is a LinearLayout, which
				// buildDialog always sets.
				if(view instanceof LinearLayout)
					((LinearLayout)view).addView(answerView);
			}
		}
		
		/**
		 * Each button gets its own listener that holds its answer model, so a tap submits exactly
		 * that answer.
		 */
		public class PollAnswerButtonListener implements View.OnClickListener
		{
			private Context context;
			private Poll poll;
			private SLPollAnswerModel answer;
			
			public PollAnswerButtonListener(Context context, Poll poll, SLPollAnswerModel answer) {
				this.context = context;
				this.poll = poll;
				this.answer = answer;
			}
			
			public void onClick(View v) {
				submitPoll(context, poll, answer);
			}
		}
		
		/**
		 * Loads the results page for the poll's code into a WebView. The page replaces the
		 * container's content only when loading finishes, so the old content stays visible until
		 * then.
		 */
		private void buildResults(final Context context, final Poll poll)
		{	
			final ABWebView webview = new ABWebView(context);
			// Pins the container's minimum height to its last measured height so it does not
			// collapse while its children are swapped. The height is 0 if the container has not
			// been laid out yet.
			int height = poll.getViewContainer().getHeight();
			poll.getViewContainer().setMinimumHeight(height);
	
			webview.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(WebView view,
						String url) {
					super.onPageFinished(view, url);
					
					poll.getViewContainer().removeAllViews();
					poll.getViewContainer().addView(view);
					
					// The page is added hidden and shown after 1000 ms, posted on the main
					// activity's handler, so it appears only once it has had time to render.
					view.setVisibility(WebView.GONE);
					ABApplication.getMainActivity().handler.postDelayed(new Runnable() {				
						@Override
						public void run() {
							view.setVisibility(WebView.VISIBLE);				
						}
					}, 1000);
				}
			});
			
			// The page runs with JavaScript enabled, and with no database storage.
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setPluginState(WebSettings.PluginState.ON);
			webview.getSettings().setDatabaseEnabled(false);
			
			webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			
			// With caching off and the cache cleared, each opening fetches fresh results rather
			// than a stored copy.
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			WebViewHelper.clearCache(webview);
			
			webview.setFadingEdgeLength(0);
			
			// The results URL ends in the poll code.
			webview.loadUrl("https://polls.example/show/" + poll.getPollModel().getPollCode());
		}
		
		
		/**
		 * Splits the work between threads: doInBackground only does the network status fetch, and
		 * onPostExecute, on the UI thread, does all the view work. The status passes between them
		 * through the pollStatus field, which AsyncTask makes visible to onPostExecute.
		 */
		private class PollBuildDialogTask
							extends AsyncTask<String, String, Boolean> {
			
			private Context context;
			private Poll poll;
			private Dialog dialog;
			
			public void setup(final Context context, final Poll poll)
			{
				this.context = context;
				this.poll = poll;
				
				// The Dialog is created here on the calling thread, not in doInBackground, which
				// runs off the UI thread. Each task keeps its own dialog and hands it to the cached
				// Poll when it builds, so two tasks of one poll never build into the same dialog.
				this.dialog = new Dialog(context);
			}

			/**
			 * Always returns true; onPostExecute does not use the result and reads pollStatus
			 * instead.
			 */
			@Override
			protected Boolean doInBackground(String... params) {
				
				pollStatus = getPollStatus(context, poll);
				
				return true;
			}

			/**
			 * Written in doInBackground and read in onPostExecute.
			 */
			private int pollStatus;
			
			@Override
			protected void onPostExecute(final Boolean res) {
			
				// buildDialog reads poll.getDialog(), so this task's dialog must be set on the
				// poll first.
				poll.setDialog(dialog);
				buildDialog(context, poll);
				
				// Unknown, NoInternet and any other value fall to the default case and show the
				// UNKNOWN label.
				switch(pollStatus)
				{
					default:
					{
						buildUnknownState(context, poll);
					}
					break;
					
					case PollStatus.Pending:
					{
						buildPendingState(context, poll);
					}
					break;
					
					case PollStatus.Open:
					{
						buildOpenState(context, poll);
					}
					break;
					
					case PollStatus.Cancelled:
					{
						buildCancelledState(context, poll);
					}
					break;
					
					case PollStatus.Closed:
					case PollStatus.Voted:
					{
						buildClosedState(context, poll);
					}
					break;
					
				}
				
				// Shows the dialog only after its content is built.
				if(poll.getDialog() != null)
					poll.getDialog().show();
				
			}
		}
		
		/**
		 * Maps answer id to response text for one poll.
		 */
		public class AnswerState
		{
			private SLPollModel poll;
			/**
			 * Keyed by answer id, so adding the same id again goes to the same key.
			 */
			private CompactMap<String,String> currentAnswers = new CompactMap<String,String>();
			
			public AnswerState(SLPollModel poll)
			{
				this.poll = poll;
			}
			
			/**
			 * Returns null for an id that was never stored.
			 */
			public String getAnswer(String answerId)
			{
				if(currentAnswers.containsKey(answerId))
				{
					return currentAnswers.get(answerId);
				}
				return null;
				
			}

			/**
			 * Clears the map first, so only the latest answer is kept, as a single-choice vote
			 * needs. Concatenating with an empty string stores a null text as the string "null".
			 */
			public void setAnswer(String answerId, String responseText)
			{
				currentAnswers.clear();
				currentAnswers.add(answerId, responseText + "");
			}
			
			/**
			 * Adds to the existing answers without clearing them.
			 */
			public void addAnswer(String answerId, String responseText)
			{	
				currentAnswers.add(answerId, responseText + "");
			}
			
			public void removeAnswer(String answerId)
			{
				if(currentAnswers.containsKey(answerId))
					currentAnswers.remove(answerId);
			}

			/**
			 * Returns the live map itself, so changes made through it affect this state;
			 * submitPoll joins its keys.
			 */
			public Map<String,String> getAnswerIds() {
				return currentAnswers;
			}
		}
		
		/**
		 * Per-id poll state that the cache keeps between builds: the model, answers, voted flag,
		 * start and stop times, the current dialog and its content container.
		 */
		public class Poll
		{
			private SLPollModel pollModel;
			private AnswerState answerState;
			private ViewGroup viewContainer;
			private Dialog dialog;
			private Context context;
			private Date startTime;
			private Date stopTime;
			private Boolean voted;
			
			private PollStatusModel statusModel;
			
			/**
			 * Start and stop times arrive in seconds and are turned into milliseconds; a value of
			 * 0 or less leaves the Date null. The long literal makes the multiplication long, so
			 * 1500 becomes new Date(1500000L).
			 */
			public Poll(Context context, SLPollModel pollModel) {
				super();
				
				this.context = context;
				this.pollModel = pollModel;
				
				// Kept non-null because getPollStatus unboxes it with poll.getVoted().
				this.voted = false;
				
				this.answerState = new AnswerState(pollModel);
				
				
				if(pollModel.getStartTime() > 0)
					this.startTime = new Date(pollModel.getStartTime() * 1000L);
				
				if(pollModel.getStopTime() > 0)
					this.stopTime = new Date(pollModel.getStopTime() * 1000L);
			}

			public Context getContext() {
				return context;
			}

			public void setContext(Context context) {
				this.context = context;
			}

			public SLPollModel getPollModel() {
				return pollModel;
			}

			/**
			 * Private, but the outer class can still call it; getPollStatus uses it to swap in the
			 * server's model.
			 */
			private void setPollModel(SLPollModel pollModel) {
				this.pollModel = pollModel;
			}

			public AnswerState getAnswerState() {
				return answerState;
			}

			public void setAnswerState(AnswerState answerState) {
				this.answerState = answerState;
			}

			public ViewGroup getViewContainer() {
				return viewContainer;
			}

			public void setViewContainer(ViewGroup viewContainer) {
				this.viewContainer = viewContainer;
			}

			public Dialog getDialog() {
				return dialog;
			}

			public void setDialog(Dialog dialog) {
				this.dialog = dialog;
			}

			public Date getStartTime() {
				return startTime;
			}

			public void setStartTime(Date startTime) {
				this.startTime = startTime;
			}

			public Date getStopTime() {
				return stopTime;
			}

			public void setStopTime(Date stopTime) {
				this.stopTime = stopTime;
			}

			public Boolean getVoted() {
				return voted;
			}

			public void setVoted(Boolean voted) {
				this.voted = voted;
			}

			public PollStatusModel getStatusModel() {
				return statusModel;
			}

			public void setStatusModel(PollStatusModel model) {
				this.statusModel = model;
				
			}
		}
		
		/**
		 * Status codes used by the build task's switch. Voted is set from the poll's voted flag,
		 * and NoInternet has no case of its own, so it shows as unknown.
		 */
		public static class PollStatus
		{
			public static final int Unknown = 0;
			public static final int Pending = 1;
			public static final int Open = 2;
			public static final int Closed = 3;
			public static final int Cancelled = 4;
			
			public static final int Voted = 100;
			public static final int NoInternet = 101;
		}
		
		/**
		 * Works out a display status from the voted flag and the start and stop Dates set when the
		 * Poll was made. For a poll from 10:00 to 11:00, 09:00 gives Pending, 10:30 gives Open and
		 * 11:30 gives Closed. With no stop time, any moment after the start is Open. With no start
		 * time, or a now exactly equal to a bound, the status stays Unknown.
		 */
		private int getPollStatus(final Context context, final Poll poll) {
			int result = PollStatus.Unknown;
				
			PollStatusModel statusModel = getPollStatusFromServer(poll);
				
			// A successful reply replaces the poll's model. Success means the text "true" in any
			// case, together with non-null results.
			if(statusModel != null && statusModel.getSuccess() != null && statusModel.getSuccess().equalsIgnoreCase("true") && statusModel.getResults() != null)
				poll.setPollModel(statusModel.getResults());
			
			if(poll != null && poll.getStartTime() != null)
			{ 
				// Voted wins over the time checks, so a poll voted on in this process opens
				// straight to the results.
				if(poll.getVoted())
				{
					result =  PollStatus.Voted;
				}
				else
				{	
					Date now = new Date();
					if(now.before(poll.getStartTime()))
						result =  PollStatus.Pending;
					else if(poll.getStopTime() != null)
					{	
						if(now.after(poll.getStartTime()) && now.before(poll.getStopTime()))
							result =  PollStatus.Open;
						else if(now.after(poll.getStopTime()))
							result =  PollStatus.Closed;
					}
					else if(now.after(poll.getStartTime()))
					{
						result =  PollStatus.Open;
					}
				}
			}
						
			return result;
		}
		
		/**
		 * Fetches and parses the poll's status as JSON and stores it on the poll. It returns null
		 * when the poll, its model or its code is missing.
		 */
		private PollStatusModel getPollStatusFromServer(Poll poll)
		{
			PollStatusModel result = null;
			
			if(poll != null)
			{	
				if(poll.getPollModel() != null)
				{	
					String pollCode = poll.getPollModel().getPollCode();
					
					if(pollCode != null)
					{
						try {
							
							// The stored status is cleared first, so a failed fetch leaves null
							// rather than an older reply.
							poll.setStatusModel(null);
							
							// The settings' pollStatusUrl, when set, names the status server.
							Object statusUrl = Session.getInstance().getConfig().getSettings().getGenericDictionary().get("pollStatusUrl");
							// Adds the query with "?", so a configured URL must not already have a
							// query string.
							String json = HttpClientHelper.getInstance().getDataAsString((statusUrl != null ? statusUrl : "https://status.example/polls/status") + "?pollcode=" + pollCode);
							PollStatusModel statusModel = ParserHelper.getObjectMapper().readValue(json, PollStatusModel.class);
							poll.setStatusModel(statusModel);
		
						} catch (Throwable ex) {
							// Any failure, including parse errors, is logged, and the finally
							// block returns whatever status was stored.
							Log.e("Poll", ex.getMessage(), ex);
							ex.printStackTrace();
						}
						finally
						{	
							result = poll.getStatusModel();
						}
					}
				}
			}
			
			return result;
		}
		
		private void showResults(final Context context, final Poll poll)
		{
			// The Handler binds to the calling thread's looper. Calls from the vote task's
			// onPostExecute run the results build on the UI thread after it returns.
			Handler handler = new Handler();
			Runnable runner = new Runnable() {

				public void run() {
					// Any Throwable from building the results becomes an error toast instead of
					// escaping the posted Runnable.
					try {

						buildResults(context, poll);

						NotificationHelper.shortToast(ConfigHelper.localize("poll_thank_you_message"));

					} catch(Throwable ex) {
						Log.e("Poll", ex.getMessage(), ex);
						NotificationHelper.shortToast(ConfigHelper.localize("poll_error_message"));
					}
				}
			};
			
			handler.post(runner);
		}
		
		/**
		 * Records the chosen answer, plays a sound and posts the vote. It needs an Activity
		 * context, because of the casts here, and a poll model with an id. Nothing happens when
		 * the poll has no answer state.
		 */
		private void submitPoll(final Context context, final Poll poll, SLPollAnswerModel answer)
		{
			
			if(poll.getAnswerState() != null)
			{	
				AnswerState answerState = poll.getAnswerState();
				
				// The voted flag is set before the results show, so the cached poll opens straight
				// to results next time. A vote that the server does not take clears it again.
				poll.setVoted(true);
				
				((ABApplication)((Activity)context).getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
				
				// setAnswer drops any earlier choice, so one answer id is sent.
				answerState.setAnswer(answer.getAnswerId(), answer.getText());
				
				// The device is identified by its Settings.Secure ANDROID_ID.
				String deviceId = Settings.Secure.getString(context.getContentResolver(), 
						Settings.Secure.ANDROID_ID);
				

				// Sent empty when the settings do not give a contentGroupId.
				String contentGroupId = "";
				
				if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("contentGroupId"))
				{
					contentGroupId = (String)Session.getInstance().getConfig().getSettings().getGenericDictionary().get("contentGroupId");
				}
				
				// Sent empty when no user name is saved in shared preferences.
				String userName = IOHelper.getSharedPreferences("user_name", "");
							
				final List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("pollId", poll.getPollModel().getPollId()));
				params.add(new BasicNameValuePair("contentGroupId", contentGroupId));
				params.add(new BasicNameValuePair("deviceId", deviceId));
				params.add(new BasicNameValuePair("userName", userName));					
								
				String answerValues = "";
				
				if(answerState != null && answerState.getAnswerIds() != null && answerState.getAnswerIds().size() > 0)
				{
					// Answer ids are joined with commas; with setAnswer there is just one, such as
					// "42".
					answerValues = StringUtils.join(answerState.getAnswerIds().keySet(), ",");					
				}
				
				params.add(new BasicNameValuePair("pollAnswerId", answerValues));					
				
				// The vote goes to the poll server off the UI thread; the results show once it
				// accepts the vote, else the vote is taken back and an error is shown.
				final Object voteUrl = Session.getInstance().getConfig().getSettings().getGenericDictionary().get("pollVoteUrl");
				new InlineAsyncTask() {
					@Override
					protected Object doInBackground(Void... none) {
						try {
							// Any failure in posting or parsing becomes a null result, which
							// onPostExecute treats as a rejected vote.
							String json = HttpClientHelper.getInstance().postData(voteUrl != null ? voteUrl.toString() : "https://status.example/polls/vote", params);
							return ParserHelper.getObjectMapper().readValue(json, PollStatusModel.class);
						} catch (Throwable ex) {
							Log.e("Poll", ex.getMessage(), ex);
							return null;
						}
					}

					@Override
					protected void onPostExecute(Object result) {
						// Accepted only when the reply's success field is "true" in any case.
						if(result != null && "true".equalsIgnoreCase(((PollStatusModel)result).getSuccess()))
						{
							showResults(context, poll);
						}
						else
						{
							// Clears the voted flag so the next opening shows the answers again
							// rather than the results.
							poll.setVoted(false);
							NotificationHelper.shortToast(ConfigHelper.localize("poll_vote_error_message"));
						}
					}
				}.execute();
			}
		}
		
		/**
		 * Plays the back sound and dismisses the dialog; a null dialog does nothing. The context
		 * must be an Activity, because of the cast.
		 */
		private void closeDialog(Context context, Dialog dlg)
		{
			if(dlg != null)
			{	
				Activity a = ((Activity)context);
				
				((ABApplication)a.getApplication()).playContextMedia("UI_MENU_BACK");
				dlg.dismiss();
			}
		}

}
