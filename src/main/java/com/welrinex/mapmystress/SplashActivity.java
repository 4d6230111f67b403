/*
 * Runs the app's launch screen. On creation it shows the main layout, wires a question button to
 * QuestionActivity and a start button to TutorialActivity, registers the WelrinexApi client, and
 * updates two flags in private preferences, recording an install event only when the first-run
 * flag has never been stored. conditionClicked builds an alert dialog whose web view renders the
 * HTML license held in licenseText. onResume and onPause open and close an EventLogger session
 * around each stretch of time the screen is in the foreground. Registration happens in onCreate
 * before any recordEvent call there, and the start button's recordEvent can only fire after
 * onCreate has returned.
 */
package com.welrinex.mapmystress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.welrinex.android.WelrinexApi;
import com.welrinex.researchapp.R;
import com.facebook.m;

import unnamed.ActionBarHelper;
import unnamed.EventLogger;
import unnamed.WelrinexStatusHandler;

/**
 * Both button fields are filled in onCreate and stay null until it has run. licenseText is an
 * instance field, so it is assigned during construction, before any lifecycle method or click
 * handler can read it.
 */
public class SplashActivity extends Activity {
	
	/**
	 * Set in onCreate after the layout is inflated. The cast there requires btnSplashStart in
	 * activity_main to be an ImageButton, or onCreate throws ClassCastException. Its listener
	 * records the click with two loggers, then opens the tutorial.
	 */
	private ImageButton startButton;
	/**
	 * Set in onCreate from btnQuestion. Its listener only opens QuestionActivity and records no
	 * event, unlike the start button.
	 */
	private Button questionButton;
	
	/**
	 * Shows the license in a new modal dialog on every call; the view argument is never read. Both
	 * buttons only dismiss the dialog and nothing is stored, so a second call shows the same
	 * dialog with no trace of an earlier choice.
	 */
	public void conditionClicked(View view) {
	     
		 // The builder is bound to this activity rather than the application context, so the
		 // dialog uses the activity's window and theme and can only be shown while the activity is
		 // alive.
		 AlertDialog.Builder alert = new AlertDialog.Builder(this);		  
			LayoutInflater layoutInflater = getLayoutInflater();
			// Inflated with a null parent, so the root element's own layout parameters are not
			// applied. The view is sized by the dialog once setView places it in the dialog's
			// content area.
			View dialogView = layoutInflater.inflate(R.layout.custom_terms_condition_layout, null);

			// The dialog layout must contain a WebView with this id. If it is missing,
			// findViewById returns null and the next line throws NullPointerException.
			WebView webView =  (WebView)dialogView.findViewById(R.id.webviewtermcondition);
			// Painting the web view with the page background colour keeps its default white
			// background from showing around the justified text.
			webView.setBackgroundColor(getResources().getColor(R.color.page_background));


	       // licenseText is already set when any click reaches this method, because field
	       // initializers run when the activity object is constructed.
	       final String DATA = licenseText;
	               
	        // The markup goes in as a self-contained page with no base URL, so it cannot depend on
	        // outside files. Styling is carried inline on the body element.
	        webView.loadData(DATA,
	                "text/html", "utf-8");
			// The whole inflated layout, not only the web view, becomes the dialog body, so any
			// other views in that layout appear as well.
			alert.setView(dialogView);
			// Accept only closes the dialog. cancel also notifies a cancel listener if one is set,
			// and none is set here, so the effect is the same as dismissing.
			alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
	   }
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	   // Behaves exactly like the Accept handler. Neither choice changes any state or moves to
	   // another screen, so the two buttons differ only in label.
	   public void onClick(DialogInterface dialog, int which) {
		   dialog.cancel();
		   }
	   });
	  
	   // create builds the dialog from everything set on the builder above. Nothing appears until
	   // show is called on the result.
	   AlertDialog alertDialog = alert.create();
	   alertDialog.show();
	  }


	/**
	 * Turns off the lint check that compares the view casts below with the view types declared in
	 * the layouts. A mismatch then surfaces only as a ClassCastException at runtime.
	 */
	@SuppressLint("WrongViewCast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findViewById call. Until the layout is set, lookups return null and
		// the listener setup below would throw NullPointerException.
		setContentView(R.layout.activity_main);
		
		m.a(this.getApplicationContext());
		
		questionButton = (Button)findViewById(R.id.btnQuestion);
		
		questionButton.setOnClickListener(new OnClickListener() {

        	@Override
            public void onClick(View v) {
        	// Starts QuestionActivity on top of this one without finishing it, so Back returns to
        	// this screen. onPause then closes the current EventLogger session.
        	Intent intent = new Intent(SplashActivity.this,QuestionActivity.class);
		    startActivity(intent);
        
        }});

		// Registers the library, so its database is open before the events below are saved
		WelrinexApi.registerClient(getApplicationContext(), new WelrinexStatusHandler(),
				getString(R.string.welrinex_api_key), getString(R.string.welrinex_api_secret));

		// The prefs file is private to the app and holds the firstRun and showTutor flags. Other
		// code that opens the same name sees the same values.
		SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
		// The flag is read before the editor below overwrites it. The default true means a fresh
		// install, with no stored value, enters the branch. Example: on the first launch the read
		// returns true and installed is recorded, then false is written; on every later launch the
		// read returns false and the event is skipped.
		if (settings.getBoolean("firstRun", true))
	    {
	        WelrinexApi.recordEvent("installed");
	    }
		
		// Both flags are rewritten on every onCreate, including configuration changes and later
		// launches. firstRun is always left false, and showTutor is reset to true each time
		// whatever value it held before.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("firstRun", false);
		editor.putBoolean("showTutor", true);
	    // apply updates the in-memory preferences at once and writes to disk in the background. A
	    // read in the same process right after this line already sees the new values, and the main
	    // thread does not wait for the disk write.
	    editor.apply();


		
		// Hide the Action Bar
		ActionBarHelper.hideActionBar(this.getActionBar());
		
		// Map UI to member variables
		startButton = (ImageButton) findViewById(R.id.btnSplashStart);
		
		// Add Listeners
		startButton.setOnClickListener(new OnClickListener() {

			// Runs on the main thread when the start image is tapped. Both logging calls come
			// before startActivity, so the click is counted even if starting the tutorial fails.
			@Override
			public void onClick(View v) {
				
				// The EventLogger instance is fetched with this activity as its context. The
				// session calls in onResume and onPause use static methods instead, passing the
				// activity directly.
				EventLogger.getInstance(SplashActivity.this).logEvent("Start Button Clicks");
				// Records the same click under a different event name than the EventLogger entry.
				// It relies on the registration in onCreate, which is always complete by the time
				// a click can be dispatched.
				WelrinexApi.recordEvent("clickedStart");
				// Opens the tutorial on top of this screen without finishing it, so Back returns
				// here and onResume starts a new EventLogger session.
				Intent intent = new Intent(SplashActivity.this,TutorialActivity.class);
				startActivity(intent);				
			}
		});
	}
	
	 /**
	  * HTML for the license dialog, built only from string literals joined with plus, so the
	  * compiler folds it into one constant. Quotes inside the markup are escaped for Java, and the
	  * string is handed to the web view unchanged.
	  */
	 private final String licenseText =  "<body style=\"text-align: justify;\"> "+ "<p> Mobile Application End User License Agreement</p> "
			 +"<p> PLEASE READ THIS END USER SOFTWARE LICENSE AGREEMENT (\"LICENSE\") BEFORE CLICKING THE \"ACCEPT\" BUTTON OR DOWNLOADING OR USING THE RESEARCH MOBILE APPLICATION (\"APPLICATION\"). BY CLICKING "
			 +"THE ACCEPT BUTTON OR USING OR DOWNLOADING THE APPLICATION, YOU ARE ENTERING INTO AN AGREEMENT TO BE BOUND BY THE TERMS OF THIS LICENSE.</p><p> IF YOU DO NOT AGREE TO THE TERMS OF THIS LICENSE, "
			 +"DO NOT CLICK THE \"ACCEPT\" BUTTON OR USE OR DOWNLOAD THE APPLICATION.</p><p> 1. General. The Application is licensed, not sold, to You by Acme Apps Corp., (the \"Company\") for use strictly in "
	  +"accordance with the terms and conditions of this license, and any \"usage rules\" established by any other third party usage rules or terms of use, such as Google, Inc. The term \"Application\" shall refer to the "
	 +"research mobile application and all of its embedded software.</p><p>2. License Grant and Restriction of Use.</p> <p>2.1 License Grant. Company grants You a revocable, non-exclusive, non-transferable limited "
	 +"right to install and use the Application on a single Mobile Device owned and controlled by You, and to access and use the Application on such Mobile Device strictly in accordance with the terms and condition of this License.</p>"
	+"<p>2.2 Restrictions on Use. You shall use the application strictly in accordance with this Agreement and shall not: (a) decompile, reverse engineer, disassemble, attempt to derive the source code of, "
	+"or decrypt the Application; (b) make any improvement, modification, adaptation, enhancement, translation or derivative work from the Application; c) use the Application for creating a product, "
	+"service or software that is, directly or indirectly, competitive with or in any way substitute for any services, software or product offered by Company; (d) use any proprietary information or interfaces of "
	+"Company or other intellectual property of Company in the design, development, manufacture, licensing or distribution of any applications, accessories or devices for use with the Application. By accepting "
	+"this License You represent that You have a preexisting legal right to download and use software originating from the United States of America that contains cryptographic algorithms.<p> 3. Intellectual "
	+"Property Rights.</p><p>  3.1 Rights to Application. You acknowledge and agree that the Application and all copyrights, trademarks patents, trade secrets and other intellectual property rights "
	+"associated therewith are, and shall remain, the property of Company. Furthermore, You acknowledge and agree that the source and object code of the Applications and the format, directories, queries, algorithms, "
	+"structure and organization of Application are the intellectual property and proprietary and confidential information of Company. You are not granted any intellectual property rights in or to the Application by "
	+"implication, estoppel or other legal theory and all rights in and to the Application not expressly granted in this License are hereby reserved and retained by Company.</p> "
	+"<p>  3.2. Company's Marks. You are not authorized to use the company trademarks in any advertising, publicity or in any other commercial manner without the prior written consent of Company, which may be withheld for any or no reason.<p>  3.3 Infringement Acknowledgment. You and "
	+"Company acknowledge and agree that, in the event of a third party claim that the Application or Your possession or use of the Application infringes any third party's intellectual property rights, You (and"
	+" not Company) will be responsible for investigation, defense, settlement and discharge of any such claim of intellectual property infringement. You will, however, promptly notify Company in writing of such a claim.</p> "
	+"<p>4. Restrictions on Transfer. You may not rent, lease, lend, sublicense or transfer the Application, this License or any of the rights granted hereunder. Any attempted transfer in contravention of this "
	+"provision shall be null and void and of no force or effect. <p>5. Use of Information.</p> <p>5.1. Consent to Use Information. You hereby authorize and consent to the collection, use and storage by Company and "
	+"its affiliates, partners and agents, of any information and data related to or derived from Your use of Application, and any information or data that You provide to Company and its affiliates, partners "
	+"and licensors (\"Information\"). Company assumes no obligation to protect confidential or proprietary information (other than personally identifiable information) from disclosure and will be free to "
	+"reproduce, use and distribute the Information to others without restriction. We will also be free to use any ideas, concepts, know-how or techniques contained in the Information for any purpose "
	+"whatsoever including, without limitation, developing, manufacturing and marketing products and services incorporating such Information. <p>6. Termination. This Agreement is effective upon User's acceptance "
	+"as set forth herein and shall continue in full force until terminated. User may terminate this Agreement for any reason by uninstalling or ceasing use of the Application. Company reserves the right, in its "
	+"sole discretion and without prior notice to User, at any time and for any reason, to: (a) remove or disable access to all or any portion of the Application; (b) suspend User's access to or use of all or any"
	+" portion of the Mobile App; and (c) terminate this Agreement. Upon termination of this License, You shall cease all use of the Application and uninstall the Application. </p><p>7. Disclaimer of Warranties. "
	+"THE APPLICATION IS PROVIDED AS IS AND WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED. USE OF THE APPLICATION IS AT USER'S SOLE RISK. COMPANY NEITHER WARRANTS THAT THE APPLICATION WILL BE UNINTERRUPTED OR "
	+"ERROR FREE, NOR DOES COMPANY MAKE ANY WARRANTY AS TO ANY RESULTS THAT MAY BE OBTAINED BY USE OF THE APPLICATION. COMPANY MAKES NO OTHER WARRANTIES, EXPRESS OR IMPLIED, INCLUDING, WITHOUT LIMITATION, ANY IMPLIED WARRANTIES OF "
	+"MERCHANTABILITY OR FITNESS FOR A PARTICULAR PURPOSE IN RELATION TO THE MOBILE APP. COMPANY MAKES ABSOLUTELY NO WARRANTIES WITH REFERENCE TO THIRD PARTY SOFTWARE AND/OR SERVICES USER MAY USE ALONG WITH THE "
	+"APPLICATION.</p><p> 8. Limitation of Liability.</p><p> a. UNDER NO CIRCUMSTANCES SHALL COMPANY, DIRECTLY OR INDIRECTLY, BE LIABLE TO USER OR ANY OTHER PERSON, ENTITY, PARTNERSHIP, ORGANIZATION, ASSOCIATION OR OTHERWISE"
	+" FOR ANY DIRECT, INDIRECT, INCIDENTAL, CONSEQUENTIAL, SPECIAL OR PUNITIVE DAMAGES FOR ANY MATTER ARISING FROM OR RELATING TO THIS AGREEMENT, THE MOBILE APP OR THE INTERNET IN GENERAL, INCLUDING, WITHOUT"
	+" LIMITATION, USER'S USE OR INABILITY TO USE THE MOBILE APP, ANY CHANGES TO OR INACCESSIBILITY OF THE MOBILE APP, DELAY, FAILURE, UNAUTHORIZED ACCESS TO OR ALTERATION OF ANY TRANSMISSION OR DATA, ANY "
	+"MATERIAL OR DATA SENT OR RECEIVED OR NOT SENT OR RECEIVED, ANY TRANSACTION OR AGREEMENT ENTERED INTO THROUGH THE MOBILE APP, OR ANY DATA OR MATERIAL FROM A THIRD PARTY ACCESSED ON OR THROUGH THE MOBILE APP, "
	+"WHETHER SUCH LIABILITY IS ASSERTED ON THE BASIS OF CONTRACT, TORT OR OTHERWISE.</p><p> b. IN NO EVENT SHALL COMPANY'S TOTAL LIABILITY FOR ANY DAMAGES EXCEED THE TOTAL FEES PAID BY USER TO COMPANY HEREUNDER. "
	+"SOME JURISDICTIONS PROHIBIT THE EXCLUSION OR LIMITATION OF INCIDENTAL OR CONSEQUENTIAL DAMAGES, THUS THIS LIMITATION OF LIABILITY MAY NOT APPLY TO USER. IF USER IS DISSATISFIED WITH THE MOBILE APP, USER'S SOLE "
	+"AND EXCLUSIVE REMEDY SHALL BE FOR USER TO DISCONTINUE USE OF THE MOBILE APP AND TERMINATE THIS AGREEMENT IN ACCORDANCE WITH SECTION 6.</p> <p>c. COMPANY IS NOT LIABLE FOR ANY ITEMS VIEWED OR TRANSMITTED VIA "
	+"THE MOBILE APP.</p><p> d. COMPANY IS NOT LIABLE, DIRECTLY OR INDIRECTLY, FOR ANY ACTS TAKING PLACE WHICH ARE NOT VIEWED OR TRANSMITTED VIA THE MOBILE APP.</p> <p>e. COMPANY IS NOT OBLIGATED, DIRECTLY OR INDIRECTLY, TO "
	+"TAKE ANY STEPS TO PREVENT OR CORRECT ANY ILLEGAL, ABUSIVE OR OTHERWISE INAPPROPRIATE ACTIVITY PERFORMED BY USER, NOR IS COMPANY OBLIGATED, DIRECTLY OR INDIRECTLY, TO ARCHIVE OR OTHERWISE MAINTAIN OTHER REPRODUCTION "
	+"OF THE CONTENT THAT APPEARS OR IS TRANSMITTED ON THE MOBILE APP FOR FUTURE REFERENCE. <p>f. COMPANY IS NOT LIABLE, DIRECTLY OR INDIRECTLY, FOR ANY ACTION OR INACTION WITH RESPECT TO ANY CONTENT ON THE MOBILE APP.</p>"
	+"<p> g. COMPANY IS NOT RESPONSIBLE, DIRECTLY OR INDIRECTLY, FOR COMPLIANCE OR LACK THEREOF BY ANY THIRD-PARTY VENDORS WITH RESPECT TO ANY APPLICABLE LAWS AND REGULATIONS.</p><p> h. COMPANY MAKES SIGNIFICANT EFFORTS "
	+"MEETING OR EXCEEDING INDUSTRY STANDARDS TO INSURE THE SECURITY AND/OR FUNCTIONALITY OF MOBILE APP RELATED INTERNET TRANSMISSIONS BUT, DUE TO THE INHERENT NATURE OF THE INTERNET, CANNOT GUARANTEE OR "
	+"WARRANT FUNCTIONALITY AND/OR SECURITY OF INTERNET TRANSMISSIONS.</p><p> 9. Indemnification. User agrees to indemnify, hold harmless, and defend Company, its shareholders, directors, officers, employees "
	+"and agents (the \"Indemnified Parties\") from and against any action, cause, claim, damage, debt, demand or liability, including reasonable costs and attorney's fees, asserted by any person, entity, partnership, "
	+"organization, association or otherwise, arising out of or relating to: (i) Your access to or use of the Application or Third Party Content or Services; (ii) Your breach of this License; (iii) Your violation "
	+"of law; (iv) Your negligence or wilful misconduct; or (v) Your violation of the rights of a third party, including the infringement by You of any intellectual property or misappropriation of any proprietary right "
	+"or trade secret of any person or entity. These obligations will survive any termination of the License. </p><p>10. Compatibility. Company does not warrant that the Application will be compatible or interoperable "
	+"with Your Mobile Device or any other piece of hardware, software, equipment or device installed on or used in connection with your Mobile Device. Furthermore, You acknowledge that compatibility and "
	+"interoperability problems can cause the performance of your Mobile Device to diminish or fail completely, and may result in permanent damage to Your Mobile Device, loss of the data located on Your Mobile "
	+"Device and corruption of the software and files located on Your Mobile Device. You acknowledge and agree that Company and its affiliates, partners, suppliers and licensors shall have no liability to You for "
	+"any losses suffered resulting from or arising in connection with compatibility or interoperability problems. <p>11. Product Claims. You acknowledge that You (not Company) are responsible for addressing any third "
	+"party claims relating to your use or possession of the Application, and agree to notify Company of any third party claims relating to the Application of which You become aware. Furthermore, You hereby release "
	+"Company from any liability resulting from Your use or possession of the Application, including, without limitation, the following: (i) any product liability claims; (ii) any claim that the Application fails "
	+"to conform to any applicable legal or regulatory requirement; and (iii) any claim arising from consumer protection or similar legislation. </p><p>12. Miscellaneous.</p><p> 12.1. Amendment. Company shall have "
	+"the right, at any time and without prior written notice to or consent by You, to add to or modify the terms of this Agreement, simply by delivering such amended terms to You by e-mail at the address provided to "
	+"Company by User or by requiring the User to accept an updated Agreement upon accessing the Application. Your access to or use of the Application after the date such amended terms are delivered to You shall be"
	+" deemed to constitute acceptance of such amended terms. </p><p>12.2. Severability. If any provision of this Agreement is determined to be illegal or unenforceable, then such provision shall be enforced to the "
	+"maximum extent possible and the other provisions shall remain fully effective and enforceable.</p><p> 12.3. Notice. All notices shall be in writing and shall be deemed to be delivered when sent by first-class mail"
	+" or when sent by facsimile or e-mail to either parties' last known post office, facsimile or e-mail address, respectively. User hereby consents to notice by e-mail. All notices shall be directed to the parties at "
	+"the respective addresses given above or to such other address as either party may, from time to time, provide to the other party. </p><p>12.4. Governing Law/Venue. This Agreement shall be construed and governed "
	+"under and by the laws of the State of Delaware. The parties agree that exclusive venue for any legal action relating hereto shall be in New York City, NY, United States. The parties agree not to contest the venue "
	+"set forth herein and to submit to, and not contest, the exercise of personal jurisdiction over them by any of the foregoing courts. </p><p>12.5. Waiver. Except as provided herein, the failure to exercise a right or "
	+"require performance of an obligation under this License shall not affect a party's ability to exercise such right or require such performance at any time thereafter nor shall the waiver of a breach constitute "
	+"any subsequent breach.</p><p> 12.6. Survival. The following sections of this License and any other provisions of this License which by their express language or by their context are intended to survive the "
	+"termination of this License shall survive such termination: 1, 2, 2.2, 3, 4, 5, 6, 7, 8, 9, 10, 11 and 12. </p><p>12.7. Assignment. Except as permitted in Section 4, You shall not assign this License or any rights "
	+"or obligation herein without the prior written consent of Company and any attempted assignment in contravention of this provision shall be null and void and of no force or effect.</p> <p>12.8. Entire "
	+"Agreement. This Agreement constitutes the complete and exclusive statement of the agreement between the parties with respect to the Application and supersedes any and all prior or contemporaneous communications, "
	+"representations, statements and understandings, whether oral or written, between the parties concerning the Application</p> </body>";

	/**
	 * Fires whenever the screen leaves the foreground, including when the question or tutorial
	 * screen is started from here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Called after super.onPause, closing the EventLogger session that onResume opened. Each
		// visit to this screen therefore counts as a separate session.
		EventLogger.endSession(this);
	}

	/**
	 * Fires on first display, after onCreate and onStart, and again on every return from another
	 * screen or from the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Called after super.onResume, pairing one to one with the endSession call in onPause, so
		// every open session is closed before the next one starts.
		EventLogger.startSession(this);
	}
}
