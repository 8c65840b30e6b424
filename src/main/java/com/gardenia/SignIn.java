/*
 * Login screen that signs a user in either with email and password or through Facebook, then loads
 * the profile and opens the home screen. Each server call goes through Util.requestGetData with a
 * request id, and every reply comes back to onResponse, which dispatches on that id. A successful
 * login writes credentials into the shared Prefs singleton, and showUpdateInfo reads them back to
 * request the profile, so Prefs must be filled first. Dialog 0 is shown before each request and
 * closed when a reply arrives. The static _instance lets a new sign-in screen finish an older one
 * and lets close() finish it from elsewhere.
 */
package com.gardenia;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenia.Util.Util;
import com.gardenia.model.ProfileInfo;
import com.gardenia.net.Response;
import com.gardenia.net.ResponseListener;
import com.gardenia.net.ResponseParser;
import com.gardenia.prefs.Prefs;
import com.easy.facebook.android.apicall.GraphApi;
import com.easy.facebook.android.data.User;
import com.easy.facebook.android.facebook.FBLoginManager;
import com.easy.facebook.android.facebook.Facebook;
import com.easy.facebook.android.facebook.LoginListener;

import org.json.JSONObject;

public class SignIn extends BaseActivity implements ResponseListener, LoginListener {
	
	Button LoginSignInButton;
	Button signUpLoginButton;
	Button fbLoginButton;
	TextView pfPass;
	CheckBox rememerberMe;	
	EditText emailLoginText;
	EditText passwordLoginText;
	String mail; 
	String password;
	String email;
	TextView privacyPolicyLink;
	String userName;
	Prefs prefs;
	ProfileInfo profileInfo;
	/**
	 * Most recently created sign-in screen. It is replaced in onCreate, cleared in onDestroy only
	 * if it still points to this instance, and used by close().
	 */
	static SignIn _instance = null;
	private FBLoginManager fbLoginManager;
	String[] permission;
	MyGlobals myGlobals;
	boolean checkInternetConnection;
	Button addNewAccountSignInButton;
	/**
	 * Filled by loginSuccess so that the Facebook reply handler can build the stored credential or
	 * pass these values on to FacebookEmail.
	 */
	String fbemail,fbId,fname,lname;
	/**
	 * Created along with the activity on the main thread, so runnables posted here run on the UI
	 * thread; background code uses it for dialogs and callbacks.
	 */
	Handler h = new Handler();
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.sign_in);
    	
		// Finish any earlier sign-in screen so that only the newest one stays open.
		if (SignIn._instance != null) {    		
    		SignIn._instance.finish();
    	}    
    	SignIn._instance=this;
    	
    	fbLoginButton=(Button)findViewById(R.id.fbLoginButton);
    	LoginSignInButton=(Button)findViewById(R.id.LoginSignInButton);
    	pfPass=(TextView)findViewById(R.id.pfpass);
    	pfPass.setText(Html.fromHtml("<a href=\"http://www.deals.example/guatemala-city/users/forgot_password\">&iquest;Olvidaste tu usuario o contrase&ntilde;a?</a>"));
    	pfPass.setMovementMethod(LinkMovementMethod.getInstance());
    
    	emailLoginText=(EditText)findViewById(R.id.emailLoginText);
    	// With no input type, touching or focusing the field does not bring up the keyboard until
    	// the touch listener below changes the type.
    	emailLoginText.setInputType(InputType.TYPE_NULL);
    
    	emailLoginText.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			// Each touch switches to an email input type and forwards the event so the field
    			// still focuses and places the cursor; returning true stops default handling from
    			// processing the touch a second time.
    			emailLoginText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    			emailLoginText.onTouchEvent(event);
    			return true; // Consume touch event
    		}
    	});
    	
    	passwordLoginText=(EditText)findViewById(R.id.passwordLoginText);	
    	passwordLoginText.setTypeface(Typeface.DEFAULT);
    	passwordLoginText.setTransformationMethod(new PasswordTransformationMethod());
    	
    	// The city list loads while the dialog is up; its reply is handled under
    	// REQUEST_CITIES_LIST, which closes the dialog.
    	showDialog(0);
		Util.requestGetData("https://www.deals.example/San-salvador/cities/json_index", SignIn.this, REQUEST_CITIES_LIST);
		Button signupTextLink=(Button) findViewById(R.id.signuptextlink);
		signupTextLink.setPaintFlags(signupTextLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

	
	public void performConfirmPurchaseTermCondition(View v) {
		Intent intent = new Intent(SignIn.this, TermsConditions.class);
		startActivity(intent);
	}
	

	public void performSignInPrivacyPolicy(View v) {
		Intent intent = new Intent(SignIn.this, PrivacyPolicy.class);
		startActivity(intent);
	}
	
	/**
	 * Refills the username from Prefs only when rememberCheck is set; the password field is
	 * cleared in both branches.
	 */
	public void checkRememberMe(){
		if(Prefs.getInstance().rememberCheck){
			rememerberMe.setChecked(true);
			emailLoginText.setText(Prefs.getInstance().username);
			passwordLoginText.setText("");
		}
		else{
			rememerberMe.setChecked(false);
			emailLoginText.setText("");
			passwordLoginText.setText("");
		}
	}
	
	public void performLoginSignIn(View v){
        // Persists the current Prefs before the fields are read.
        Prefs.getInstance().savePrefs(SignIn.this);
        mail = emailLoginText.getEditableText().toString();
		password = passwordLoginText.getEditableText().toString();
		// Only an exactly empty string is rejected, so a value such as " " passes and is sent.
		// Mail is checked before password, so at most one toast appears.
		if(mail.equals("")){
			Toast.makeText(SignIn.this,getString(R.string.enteruser),Toast.LENGTH_LONG).show();
		} else if(password.equals("")){
			Toast.makeText(SignIn.this,getString(R.string.enterpass),Toast.LENGTH_LONG).show();				
		} else{
			showDialog(0);
			// The reply is handled under REQUEST_LOGIN in onResponse.
			Util.requestGetData(Util.getLoginUrl(mail, password, ""), SignIn.this, REQUEST_LOGIN);
		 }				
	}

	public void performSingUpLogin(View v){
		Intent intent = new Intent(SignIn.this, SignUp.class);
		startActivity(intent);
		finish();
	}
	
	
	public void performFBLogin(View v)
    {
        fbLoginManager = new FBLoginManager(this, R.layout.homescreen,
                "YOUR_FACEBOOK_APP_ID", CouponApplication.permissions);        
        // Both branches call login(), so a saved Facebook session does not change the path taken;
        // the result returns through onActivityResult and the LoginListener callbacks.
        if (fbLoginManager.existsSavedFacebook()) {               
        	fbLoginManager.login();
        } else {                	
        	fbLoginManager.login();
        }
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that arrive before performFBLogin has created the manager are ignored.
        if (this.fbLoginManager == null)
            return;
        this.fbLoginManager.loginSuccess(data);
        this.fbLoginManager.setPermissions(CouponApplication.permissions);
    }
    
	@Override
	public void loginSuccess(final Facebook facebook) {	
		try{
		 // The Graph API call runs on a new thread so that network work stays off the UI thread;
		 // all screen changes go through h.
		 Thread thread = new Thread(new Runnable(){
		        public void run() {
		        	try {
		        		showDlg();
		     			GraphApi graphApi  = new GraphApi(facebook);		
		     			final User user = graphApi.getMyAccountInfo();
		     			userName=user.getName();
		     			// Spaces are removed from the display name before it is used as the
		     			// Facebook username, e.g. "Ana Luz" becomes "AnaLuz".
		     			userName=userName.replace(" ", "");
		     			fbId=user.getId();	
		     			fbemail=user.getEmail();	     			
		     			// A null first or last name becomes an empty string so that it can go into
		     			// the login URL and intent extras.
		     			fname = user.getFirst_name() == null ? "" : user.getFirst_name();
		     			lname = user.getLast_name() == null ? "" : user.getLast_name();
		     			hideDlg();
		     			signInLoginFacebook(userName,fbId,fbemail,user.getFirst_name() == null ? "" : user.getFirst_name(), user.getLast_name() == null ? "" : user.getLast_name());    		
		        	 }
		    	   catch(Exception e)
		         {
		    		   // Any failure, including a null name throwing on replace, hides the dialog
		    		   // and runs loginFail on the UI thread.
		    		   hideDlg();
		    		   h.post(new Runnable() {
		    			   public void run() {
		    				   loginFail();
		    			   }
		    		   });
		    	}
		        }

		    });
		thread.start();
		}catch(Exception e){
			Log.d("TAG: ",e.toString());
		}
	}
	
	/**
	 * Can be called from the background thread because the dialog change is posted to h.
	 */
	public void showDlg(){
		h.post(new Runnable() {    			

			public void run() {
				SignIn.this.showDialog(0);
			}
		});		
	}

	public void hideDlg(){
		h.post(new Runnable() {    			

			public void run() {
				SignIn.this.closeDialog(0);
			}
		});
		
	}
	
	
	/**
	 * Called from the Facebook worker thread: the dialog is posted to h, while the request starts
	 * on the calling thread, and its reply arrives under REQUEST_FACEBOOK_LOGIN.
	 */
	public void signInLoginFacebook(String usernameFB, String fbid, String fbmail, String fname, String lname){
		h.post(new Runnable() {    			
			public void run() {
				SignIn.this.showDialog(0);
			}
		});
		Util.requestGetData(Util.getLoginFBUrl(usernameFB, fbid, fbmail, "", fname, lname), SignIn.this, REQUEST_FACEBOOK_LOGIN);
	}
	
	@Override
	public void logoutSuccess() {
		// Uses fbLoginManager, which is only assigned in performFBLogin.
		fbLoginManager.displayToast("Logout Success!");
	}
	
	@Override
	public void loginFail() {
		fbLoginManager.displayToast("Login Epic Failed!");
	}
	
	/**
	 * Sends the username and userPassword already stored in Prefs, so callers must set them first;
	 * the reply is handled under REQUEST_PROFILE_INFORMATION.
	 */
	public void showUpdateInfo() {
		showDialog(0);
		Util.requestGetData(Util.getProfileInfoUrl(Prefs.getInstance().username, Prefs.getInstance().userPassword, ""), SignIn.this, REQUEST_PROFILE_INFORMATION);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and the key is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResponse(final Response response, final int rid) {
		// All handling is posted to h so that toasts, dialogs and navigation run on the main
		// thread, whatever thread delivers the reply.
		h.post(new Runnable() {    			

			public void run() {
				// Dialog 0 is closed for every reply, before the request id is checked.
				closeDialog(0);
				
				if(rid == REQUEST_CITIES_LIST){
					try{
					String result = response.getData();
					// The JSONObject parse checks that the body is JSON; an invalid body jumps to
					// the catch before any city list is stored.
					JSONObject json = new JSONObject(result);	
					CouponApplication.getInstance().citiesResponse = ResponseParser.parseCitiesListResponse(response.getData());
					} catch (Exception e) {
						// On any failure the toast depends on connectivity: with no connection the
						// no-internet message is shown, otherwise the service-down message; the
						// other handlers below follow the same rule.
						myGlobals = new MyGlobals(getApplicationContext());
						checkInternetConnection = myGlobals.checkInternetConnection();	
						if (checkInternetConnection==false) {
							Util.showToast(SignIn.this, getString(R.string.youdonothaveinternet), getString(R.string.error), true,false);
						}else{
							Util.showToast(SignIn.this, getString(R.string.servicedownmsg), getString(R.string.error), true,false);
						}
					}
				}
				
				if (rid == REQUEST_LOGIN) {
					try{
					String result = response.getData();
					JSONObject json = new JSONObject(result);
					// The comparison ignores case, so "SUCCESS" also counts as success.
					if (json.getString("result").equalsIgnoreCase("success")){ //RESULT=success
						Prefs.getInstance().username = mail;
						// The password is stored with a "password:" prefix, e.g. "abc" becomes
						// "password:abc", and showUpdateInfo passes this value to
						// getProfileInfoUrl.
						Prefs.getInstance().userPassword ="password:"+password;
						Prefs.getInstance().isApplicationLaunched = true;
						
						Prefs.getInstance().savePrefs(getApplicationContext());
						// Prefs are filled and saved before this call because the profile request
						// reads them.
						showUpdateInfo();
					}else {																				//RESULT=FAILED
							// The server's own failure message is shown; if the message key is
							// missing, the call throws and falls through to the connectivity
							// toast.
							String message = json.getString("message");
							Util.showToast(SignIn.this, message, getString(R.string.error), true,false);
					}
				}catch (Exception e){    
					myGlobals = new MyGlobals(getApplicationContext());
					checkInternetConnection = myGlobals.checkInternetConnection();	
					if (checkInternetConnection==false) {
						Util.showToast(SignIn.this, getString(R.string.youdonothaveinternet), getString(R.string.error), true,false);
					}else{
						Util.showToast(SignIn.this, getString(R.string.servicedownmsg), getString(R.string.error), true,false);
					}
				}
				}
				
				if(rid == REQUEST_FACEBOOK_LOGIN){
					try{
					String result = response.getData();
					JSONObject json = new JSONObject(result);
					if (json.getString("result").equalsIgnoreCase("success")){//RESULT=success
						// The username comes from the server reply rather than from Facebook, and
						// the credential is the Facebook id with a "fb_user_id:" prefix.
						Prefs.getInstance().username = json.getString("username");
						Prefs.getInstance().userPassword ="fb_user_id:"+fbId;
						Prefs.getInstance().isApplicationLaunched = true;
						Prefs.getInstance().savePrefs(getApplicationContext());
						showUpdateInfo();
					}else {																				//RESULT=failed							
							// Any result other than success hands the collected Facebook data to
							// FacebookEmail and closes this screen.
							Intent intent = new Intent(SignIn.this, FacebookEmail.class);
							intent.putExtra("userFacebook", userName);
							intent.putExtra("facebookId", fbId);
							intent.putExtra("facebookemail", fbemail);
							intent.putExtra("fbfname", fname);
							intent.putExtra("fblname", lname);
							startActivity(intent);
							finish();														
					}						
					}catch (Exception e){    
						myGlobals = new MyGlobals(getApplicationContext());
						checkInternetConnection = myGlobals.checkInternetConnection();	
						if (checkInternetConnection==false) {
							Util.showToast(SignIn.this, getString(R.string.youdonothaveinternet), getString(R.string.error), true,false);
						}else{
							Util.showToast(SignIn.this, getString(R.string.servicedownmsg), getString(R.string.error), true,false);
						}
					}
				}
				if(rid == REQUEST_PROFILE_INFORMATION){
					try{
					String result = response.getData();
					JSONObject json = new JSONObject(result);
											
						profileInfo = ResponseParser.parseProfileResponse(response.getData());											
						// The profile is kept on the application object for later screens before
						// the home screen opens and sign-in finishes.
						CouponApplication.getInstance().profileInfo = profileInfo;		
						startActivity(new Intent(SignIn.this, Homescreen.class));
						finish();
					} catch (Exception e) {
					myGlobals = new MyGlobals(getApplicationContext());
					checkInternetConnection = myGlobals.checkInternetConnection();	
					if (checkInternetConnection==false) {
						Util.showToast(SignIn.this, getString(R.string.youdonothaveinternet), getString(R.string.error), true,false);
					}else{
						Util.showToast(SignIn.this, getString(R.string.servicedownmsg), getString(R.string.error), true,false);
					}
				}
			  }
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is cleared only if no newer sign-in screen has replaced this one, so a live
		// instance is never dropped.
		if (_instance == this)
			_instance = null;
	}

	/**
	 * Lets other code finish the current sign-in screen; it does nothing when none is registered.
	 */
	public static void close(){
		if(_instance != null){
			_instance.finish();
			_instance=null;
		}
	}
}
