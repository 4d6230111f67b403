/*
 * Shows a fixed introduction as justified HTML in a WebView, with a default font size chosen from
 * the screen's pixel width, plus a button that opens HomeScreenActivity. Long presses on the text
 * are consumed. The button clears the task, so the tutorial is not left on the back stack.
 */
package com.welrinex.mapmystress;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.welrinex.researchapp.R;

import unnamed.ActionBarHelper;

public class TutorialActivity extends Activity {

	
	
	/**
	 * Maps the width in pixels to a font size in four bands: up to 200 gives 11, 201 to 559 gives
	 * 13, 560 to 1099 gives 17, and 1100 or more gives 18. For example, a screen 720 pixels wide
	 * gets 17.
	 */
	private int getFontSizeForWidth()
	{		
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    // Every branch below replaces this starting value of 18.
	    int fontSize = 18;
	    int width = metrics.widthPixels;
	    if( width <= 200)
	    	fontSize = 11; // small
	    else if(width>200 && width<560)
	    	fontSize = 13; // normal
	    else if( width < 1100)
	    	fontSize = 17; // large
	    else
	    	fontSize = 18; // x-large
	    
	    return fontSize;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_first);
		
		ActionBarHelper.hideActionBar(getActionBar());

		String text = "<body style=\"text-align: justify; \">" + 
					" <font color='#6D7589'><p>" +
					"&nbsp;&nbsp;&nbsp;Welcome to MapMyStress, designed to help you understand your stress levels throughout the day and map them to your physical locations.</p><p>"
					+ "&nbsp;&nbsp;&nbsp;The first time you open the app, you will be assigned a predefined score of 50, which you can manually adjust to reflect your current stress level.</p>"
					+ "<p>&nbsp;&nbsp;On subsequent visits, your stress level will be determined based on a number of factors, including your answers to a daily question. The more questions you answer and the longer you use the app, the better we can predict your stress level.</p> "
					+ "<p>&nbsp;&nbsp;&nbsp;We will being updating your stress score within 24 hours. It may take as long as 45 days to hone our predictions, depending on the frequency with which you answer questions.</p></font>"
					+ "</body>";
		WebView wv = (WebView) findViewById(R.id.webview);
		// The width is read from the display metrics at creation, so the size follows the width in
		// the current orientation.
		wv.getSettings().setDefaultFontSize(getFontSizeForWidth());
		
		wv.setVerticalScrollBarEnabled(false);
		wv.setVerticalScrollbarOverlay(false);
		wv.setHorizontalScrollBarEnabled(false);
		wv.setHorizontalScrollbarOverlay(false);
		wv.setBackgroundColor(Color.parseColor("#f9f9f9"));
		// A null base URL is enough because the HTML uses only inline styles and loads no external
		// resources.
		wv.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
		
		wv.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView starts no text selection.
				return true;
			}
		});

		ImageButton btnNextTutorFirst = (ImageButton) findViewById(R.id.btnNextTutorFirst);
		btnNextTutorFirst.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {				
				Intent intent = new Intent(TutorialActivity.this, HomeScreenActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				

			}
		});
	}	
}
