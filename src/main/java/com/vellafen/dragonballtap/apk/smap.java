/*
 * Activity that loads a purchasable item list from a purchase server on a background thread and
 * shows it with billing and restore controls. onCreate builds the views, reads retryCount and
 * index from the shared board and shows a spinner. It also creates the purchase observer,
 * BillingService and PurchaseDatabase, then starts a thread running run(). run() gets a uuid
 * (stored or newly issued), fetches the product list into ResponseParser.pendingPurchases, then
 * icons and resource files. It reports to the UI only through handler messages: itemHandler on
 * success, dialogHandler on failure. onStart and onStop register and clear the purchase observer,
 * and onDestroy releases the database, billing binding, spinner and queued messages.
 */
package com.vellafen.dragonballtap.apk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import effects.Board;
import effects.AppContext;
import effects.ItemListHandler;
import effects.ResultDialogHandler;
import effects.StatusTextHandler;
import effects.HelpClickListener;
import effects.ItemInfo;
import effects.ItemClickListener;
import effects.PurchaseObserver;
import effects.SmapListAdapter;
import effects.JsonHelper;
import effects.PurchaseDatabase;
import effects.ObserverRegistry;
import effects.ResponseParser;
import effects.ProductItem;
import effects.AppConfig;
import effects.ServerClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.bandainamcogames.Smap.Market.BillingService;

import org.json.JSONArray;
import org.json.JSONObject;

public class smap extends Activity implements View.OnClickListener, Runnable
{
	/**
	 * Ids that onCreateDialog turns into the two error dialogs.
	 */
	private static final int            DIALOG_CANNOT_CONNECT_ID        = 1;
	private static final int            DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
	/**
	 * Static, so the item array is shared by every instance and outlives this activity until
	 * clearItems or setItems replaces it.
	 */
	private static ItemInfo[]           items                = null;
	private BillingService              billingService;
	private Context                     context              = null;
	private int                         retryCount           = 0;
	/**
	 * Taken from the board in onCreate and exposed through getIndex.
	 */
	private int                         index                = 0;
	private SmapListAdapter             itemAdapter          = null;
	private PurchaseObserver            purchaseObserver;
	private int                         selectedPosition     = 0;
	/**
	 * Read and written only through isLoading and setLoading.
	 */
	private boolean                     ready                = false;
	/**
	 * Gates the restore button; it is set from outside through setRestoreAllowed.
	 */
	private boolean                     restoreAllowed       = false;
	private Handler                     handler;
	/**
	 * Created in onCreate, so the back and menu keys stay blocked until showProgress(false) or
	 * setProgressDialog clears it.
	 */
	private ProgressDialog              progressDialog       = null;
	
	/**
	 * run() posts success to itemHandler and failure to dialogHandler.
	 */
	private final Handler               itemHandler    = new ItemListHandler(this);
	private final Handler               dialogHandler    = new ResultDialogHandler(this);
	private final Handler               statusHandler = new StatusTextHandler(this);
	
	private TextView statusText;
	
	private String                      titleText;
	private String label;
	private String helpUrl               = null;
	private PurchaseDatabase            purchaseDatabase;
	
	/**
	 * Builds a non-cancelable warning dialog. Its OK button only closes it, and its learn-more
	 * button hands the localized help address to HelpClickListener.
	 */
	private Dialog buildErrorDialog(int titleResourceId, int messageResourceId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String url = getString(R.string.help_url);
		url = localizeUrl(url);
		Log.i("Dungeons",url);
		Uri helpUri = Uri.parse(url);

		builder.setTitle(titleResourceId)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageResourceId)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok,null)
		.setNegativeButton(R.string.learn_more, new HelpClickListener(this, helpUri));

		return builder.create();
	}
	
	/**
	 * Fills the %lang% and %region% placeholders with the lower-cased default locale. For example,
	 * with an en_US locale, "x/%lang%-%region%" becomes "x/en-us". Text with neither placeholder
	 * is returned unchanged.
	 */
	private String localizeUrl(String url) {
		if (url.contains("%lang%") || url.contains("%region%")) {
			Locale locale = Locale.getDefault();
			url = url.replace("%lang%", locale.getLanguage().toLowerCase()).replace(
					"%region%", locale.getCountry().toLowerCase());
		}
		return url;
	}

	/**
	 * Static accessors that take the activity let the handlers and listeners built with this
	 * instance read and change its private state.
	 */
	public static ItemInfo[] getItems									   () { return items; }
	public static ItemInfo[] setItems	           (ItemInfo[] setItems) { items = setItems; return items; }
	
	public static int        getSelectedPosition                        (smap screen) { return screen.selectedPosition; }
	public static int        setSelectedPosition         (smap screen, int i) { screen.selectedPosition = i; return screen.selectedPosition; }
	public static boolean    isLoading                          (smap screen) { return screen.ready; }
	public static boolean    setLoading          (smap screen, boolean b) { screen.ready = b; return screen.ready; }
	public static boolean setRestoreAllowed     (smap screen, boolean b) { screen.restoreAllowed = b; return screen.restoreAllowed;  }
		
	public static BillingService getBillingService                  (smap screen) { return screen.billingService; }	
	
	public static int getIndex                                      (smap screen) { return screen.index; }	
	
	public static Handler getDialogHandler							(smap screen) { return screen.dialogHandler; }	
	
	public static String getHelpUrl									(smap screen) { return screen.helpUrl; }
	
	/**
	 * Detaches the list adapter and drops both the shared item array and the adapter before the
	 * screen is left.
	 */
	private void clearItems() 
	{		
		((ListView) this.findViewById(R.id.item_listview)).setAdapter(null);
		smap.items = null;
		this.itemAdapter = null;
	}
	
	public static ProgressDialog setProgressDialog (smap screen, ProgressDialog p) { screen.progressDialog = p; return screen.progressDialog; }
	public static ProgressDialog getProgressDialog (smap screen) { return screen.progressDialog; }	
	
	public static Context       getContext       (smap screen) { return screen.context; }	
	
	public static TextView      getStatusText    (smap screen) { return screen.statusText; }
	public static SmapListAdapter getItemAdapter   (smap screen) { return screen.itemAdapter; }
	public static String getLabel					(smap screen) { return screen.label; }
	public static String setLabel					(smap screen, String s) { screen.label = s; return screen.label; }
	
	public static String setTitleText (smap screen, String s) { screen.titleText = s; return screen.titleText; }	
	
	/*******
	 * Hooks the buttons and the item list up to this activity.
	 */
	private void initViews()
	{

		((Button) findViewById(R.id.btn_back)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_restore)).setOnClickListener(this);
		 
		ListView lv = (ListView) findViewById(R.id.item_listview);
		// Kept in itemAdapter so onStart can refresh it and the handlers can reach it through
		// getItemAdapter.
		this.itemAdapter = new SmapListAdapter(this, this);
		lv.setAdapter(this.itemAdapter);
		lv.setOnItemClickListener(new ItemClickListener(this));
	}	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		int majorVersion = 0;
		int minorVersion = 0;
		try {
			String android_os_version = android.os.Build.VERSION.RELEASE;
			String[] versions = android_os_version.split("\\.");
			majorVersion = Integer.parseInt(versions[0]);
			minorVersion = Integer.parseInt(versions[1]);
		} catch (Exception e) {}		
		// For example, release "2.3.4" gives sensor landscape and "2.2" fixed landscape; a release
		// that cannot be parsed leaves 0 and fixed landscape.
		if ((majorVersion > 2) || ((majorVersion == 2) && (minorVersion >= 3)))	
		{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);							
		} 
		else
		{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		}

		// Keep the screen on all the time
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Ask for a window without a title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The layout must be set before initViews, whose findViewById calls need it.
		this.setContentView    ( R.layout.smap );
		
		// Hook listeners onto the GUI
		this.initViews         (                );
	
		
		this.context = this;
		
		Board  session = AppContext.getState().getBoard();

		this.retryCount      = session.getRetryCount(AppContext.getState());
		this.index      = session.getIndex(AppContext.getState());
		
		// The spinner stays up while run() works on the background thread, and while it exists
		// onKeyDown ignores back and menu.
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setTitle         (R.string.smap_text00);
		this.progressDialog.setMessage       (getString(R.string.smap_text02));
        this.progressDialog.show()				;
		
   		// Created in onCreate, so it is bound to the UI thread's looper; it is handed to the
   		// purchase observer.
   		this.handler = new Handler();

		this.purchaseObserver = new PurchaseObserver(this, this.handler);

		this.billingService = new BillingService();
		this.billingService.setContext(this);
	
		this.purchaseDatabase = new PurchaseDatabase(this);
		
		// run() posts requests to the server and sleeps, so it runs off the UI thread and reports
		// back only through the handlers.
		new Thread(this).start();
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = buildErrorDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = buildErrorDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() 
	{
		
		super.onDestroy();
		
		// Reinstate the original behaviour that the device shall go to sleep
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		
		if (this.purchaseDatabase != null) {
			this.purchaseDatabase.close();
		}
		
		// Releases the billing service binding created in onCreate.
		if (this.billingService != null) {
			this.billingService.unbind();
		}

		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}

		// Messages from run() are built with new Message(), whose what is 0, so removeMessages(0)
		// drops any result still queued for a screen that is gone.
		this.itemHandler.removeMessages(0);
		this.statusHandler.removeMessages(0);
		this.dialogHandler.removeMessages(0);
		
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_MENU  ) || 
			(keyCode == KeyEvent.KEYCODE_BACK  ))	
		{
			// While a progress dialog is held, back and menu are consumed but do nothing, so the
			// screen cannot be left this way during loading or restore.
			if (this.progressDialog == null) {
				this.clearItems();				
				this.setResult(255, new Intent());
				this.finish();  
			}
		} 
		else
		{
			return super.onKeyDown(keyCode, event);
		}	
		
		return true;
			
	}
	
	@Override
	public void onPause() {
		
		super.onPause ();
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
	
	}
	
	@Override
	public void onResume () {
		
		super.onResume ();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
	    // Paired with clearObserver in onStop, so the observer is registered only while the
	    // activity is started.
	    ObserverRegistry.setObserver(this.purchaseObserver);
	    
	    // Redraws the list each time the screen is started, so it shows the adapter's current
	    // data.
	    this.itemAdapter.notifyDataSetChanged	();	

	}
	
	@Override
	protected void onStop() {
		super.onStop();
	
		       ObserverRegistry.clearObserver(this.purchaseObserver);
	}

	public void onClick (View view)
	{
		switch ( view.getId() )
		{
		
		case R.id.btn_restore :
		
			// Restore is ignored until setRestoreAllowed(true) has been called.
			if (this.restoreAllowed) startRestore();
		    break;	
			
		case R.id.btn_back :
		
			// Unlike the key path, this button leaves with 255 without checking for an open
			// spinner.
			this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			this.clearItems();				
			this.setResult(255, new Intent());
			this.finish();    
			
			break;
	   }
	}
	
	/**
	 * Shows the type-1 spinner before asking billing to restore; the spinner stays until
	 * showProgress(false) or setProgressDialog replaces it.
	 */
	private void startRestore() {
		
		this.showProgress    (true, 1);    
		this.billingService.restoreTransactions();	
		Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
	}	
	
	/**
	 * Steps run in order: get a uuid, fetch the product list, fetch icons, fetch resources. Each
	 * later step runs only while ok is still true. Any uncaught exception posts the failure message.
	 */
	public void run() 
	{
		
		try
		{
			
			boolean ok      = true;
			boolean issueOk = true;
			
			ResponseParser.reset();
			
			AppConfig.initialize(this, Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID), 1);
			AppConfig.packageName   = "com.vellafen.dragonballtap";
			AppConfig.simpleName = "dragonballtap";
			
			// A new uuid is sought only when AppConfig has none yet.
			if (AppConfig.uuid == null)
			{
				
				// Reuse the stored uuid if there is one
				try {
					
					String unid = AppContext.retrievePreferenceRaw(this.context, "uniddata", "unid");
					
					// A stored value of length 0 counts as absent, and a read failure leaves uuid
					// null, so a new one is requested.
					if (unid.length() > 0) AppConfig.uuid = unid;
					
				}
				catch (Exception ex01) { AppConfig.uuid = null; }
				
				if (AppConfig.uuid == null)
				{
					
					// The user agent is built without a uuid for the issue call and rebuilt with
					// it afterwards.
					ServerClient.buildUserAgent(AppConfig.simpleName, AppConfig.versionName, AppConfig.versionCode, AppConfig.deviceInfo, "");
					
					// Request a new uuid
					Map<String, String> issueParams = new HashMap<String, String>();
					issueParams.put("app_id"    , AppConfig.packageName);
					issueParams.put("app_rev"   , AppConfig.versionCode);
					issueParams.put("ostype"    , AppConfig.deviceInfo);
					
					// Three failures clear issueOk: no response, no result object, or a missing or
					// empty uuid.
					String issueResponse = ResponseParser.postToPurchaseServer(JsonHelper.buildRequest("issue", issueParams));
					
					if (issueResponse == null) issueOk = false;
					else
					{
						JSONObject issueResult = JsonHelper.getResultObject(issueResponse);
						
						if (issueResult == null) issueOk = false;
						else try
						{
							AppConfig.uuid = issueResult.getString("uuid");
							if (AppConfig.uuid == null || AppConfig.uuid.length() <= 0) issueOk = false;
						}
						catch (Exception ex02) { issueOk = false; }
					}
					
					// A failed issue sets ok false, so the list, icon and resource steps are
					// skipped and the failure message is posted.
					ok = issueOk;
					
					if (issueOk == true) try
					{
						// Saving is best effort; a failure here does not change ok.
						AppContext.savePreferenceRaw(this.context, "uniddata", "unid", AppConfig.uuid);
					} catch (Exception ex03) { }
					
				}
			}
			
			// Runs in every case, so the user agent carries whatever uuid is set, which can be
			// null after a failed issue.
			ServerClient.buildUserAgent(AppConfig.simpleName, AppConfig.versionName, AppConfig.versionCode, AppConfig.deviceInfo, AppConfig.uuid);
			
			// Get product list with metadata
			if (ok)
			{
				
				Map<String, String> listParams = new HashMap<String, String>();
				
				listParams.put("app_id"    , AppConfig.packageName);
				listParams.put("app_rev"   , AppConfig.versionCode);
				listParams.put("ostype"    , AppConfig.deviceInfo);
				
				String listResponse = ResponseParser.postToPurchaseServer(JsonHelper.buildRequest("list", listParams));
				
				if (listResponse == null) ok = false;
				else
				{
					JSONArray listResult = JsonHelper.getResultArray(listResponse);
					
					if (listResult == null) ok = false;
					else try
					{
						// Store the data into local repository
						int ln   = listResult.length();
						
						for(int i = 0; i < ln; i++)
						{
							ProductItem product = new ProductItem("list", listResult.getJSONObject(i));
							
							// The attribute must split on slashes into at least four parts: a
							// non-empty prefix, a part starting with "item", a "char" or "card"
							// kind, and a part whose first two characters are digits. For example,
							// "abc/item/card/07x" gives category 2, number 7 and prefix "abc".
							// Other prefixes or kinds are skipped, but too few parts or non-digits
							// throw, which ends the loop and sets ok false while keeping products
							// already added.
							String[] products = product.attribute.split("/");
							if (products == null) continue;
							if      (products[1].startsWith("item") == false) continue;
							if      (products[0].length() <= 0) continue;
							if      (products[2].startsWith("char")) product.category = 1;
							else if (products[2].startsWith("card")) product.category = 2;
							else continue;
							product.number = Integer.parseInt(products[3].substring(0, 2));
							product.prefix = products[0];
							ResponseParser.pendingPurchases.add(product);
							
						}
					}
					catch (Exception ex04) { ok = false; }
				}
			}
			
			// Get product icons
			if (ok)
			{
				
				// Icons are best effort: a missing response, result, type field or bad data only
				// skips setIconBitmap for that product and never changes ok.
				for(int i = 0, count = ResponseParser.pendingPurchases.size(); i < count ; i++)
				{
					ProductItem product = (ProductItem)ResponseParser.pendingPurchases.get(i);
					
					if(true == product.hasIcon)
					{
						
						Map<String, String> iconParams = new HashMap<String, String>();
						
						iconParams.put("app_id"    , AppConfig.packageName);
						iconParams.put("product_id", product.productId);
						
						String iconResponse = ResponseParser.postToPurchaseServer(JsonHelper.buildRequest("icon", iconParams));
						
						if (iconResponse != null)
						{
							JSONObject iconResult = JsonHelper.getResultObject(iconResponse);
							
							if (iconResult != null) try
							{
								// Fails when the response has no type
								iconResult.getString("type");
								
								String iconData = iconResult.getString("data");
								
								// The data field is Base64 text, decoded to image bytes and then
								// into a Bitmap.
								byte[] iconBytes = Base64.decode(iconData.getBytes(), Base64.DEFAULT);
								Bitmap   bmp =  BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
								
								product.setIconBitmap(bmp);
								
							} catch (Exception ex05) { }
						}
						
					}
					
				}
				
			}
			
			// Get resource data
			if (ok)
			{
				
				// Only card products (category 2) fetch a resource file.
				for(int i = 0, count = ResponseParser.pendingPurchases.size(); i < count ; i++) 
				{
					ProductItem product = (ProductItem) ResponseParser.pendingPurchases.get(i);
					
					if(product.category == 2)
					{
						
						Map<String, String> resourceParams = new HashMap<String, String>();
						
						resourceParams.put("app_id"    , AppConfig.packageName);
						resourceParams.put("product_id", product.productId);
						resourceParams.put("uuid"      , AppConfig.uuid);
						resourceParams.put("resource_rev", product.resourceRevision);
						resourceParams.put("signedData", "");
						resourceParams.put("signature", "");
						resourceParams.put("ostype"    , AppConfig.deviceInfo);
						
						String resourceResponse = ResponseParser.postToPurchaseServer(JsonHelper.buildRequest("resource", resourceParams));
						
						// A missing response or result sets ok false but moves on to the next
						// product, so later resources are still requested.
						if (resourceResponse      == null) { ok = false; continue; }
						
						JSONObject resourceResult = JsonHelper.getResultObject(resourceResponse);
						
						if (resourceResult      == null) { ok = false; continue; }
						
						try
						{
							// The result names a URL whose bytes are downloaded and read as
							// Shift_JIS text.
							byte[] resourceData = ServerClient.downloadBytes(resourceResult.getString("url"));
							
							if (resourceData != null)
							{
								// Parse the first line as comma separated numbers
								String text = new String(resourceData, "Shift_JIS");
								
								// Only the first CRLF-separated line is used. For example,
								// "3,5,10" gives rankIds {3,5,10}.
								String[] lines = text.split("\r\n");
								
								String[] columns = lines[0].split(",");
								
								product.rankIds = new int[columns.length];
								
								for(int column = 0; column < columns.length; column++)
									product.rankIds[column] = Integer.parseInt(columns[column]);
								
								// A parsed file moves on to the next product; only a null download
								// reaches the lines below.
								continue;
							}
						}
						catch (Exception ex06) { ok = false; continue; }
						
						// Stop when a resource could not be downloaded
						ok = false;
						// This is the only case that stops the resource loop early.
						break;
						
					}
					
				}
				
			}
			
			if (ok)
			{
				try
				{
					// Success is posted after a one-second pause; failure is posted right away
					// with arg1 0.
					Thread.sleep(1000);
				} catch (InterruptedException ex07) { }
				this.sendEmpty(this.itemHandler);
			}
			else
			{
				this.sendMessage(this.dialogHandler, 0);
			}
			
		}
		catch(Exception e){ this.sendMessage(this.dialogHandler, 0); }
		
	}
		
	/**
	 * Posts a Message whose what stays 0 and whose arg1 carries i; removeMessages(0) in onDestroy
	 * relies on what being 0.
	 */
	public void sendMessage(Handler handler, int i) {
				
		Message msg = new Message();
		
		msg.arg1 = i;
				
		handler.sendMessage(msg);
		
	}
	
	/**
	 * Posts a Message with what and arg1 both 0.
	 */
	public void sendEmpty(Handler handler) {
		handler.sendMessage(new Message());
	}

	/**
	 * Any current dialog is dismissed first, so the field holds at most one spinner. Type 0 and
	 * other types differ only in title. Passing false just dismisses and clears the field, which
	 * lets back and menu work again.
	 */
	public void showProgress( boolean display, int type )
	{
		if ( display )
		{
			if(progressDialog != null) 
			{
				this.progressDialog.dismiss();
				this.progressDialog = null;				
			}
			progressDialog = new ProgressDialog(context);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if ( type == 0 )
			{
				this.progressDialog.setTitle( R.string.smap_text08 );
				this.progressDialog.setMessage(getString(R.string.smap_text09));
			}
			else
			{
				this.progressDialog.setTitle( R.string.smap_text10 );
				this.progressDialog.setMessage(getString(R.string.smap_text09));
			}
			this.progressDialog.show();
		}
		else
		{
			if(progressDialog != null) 
			{
				this.progressDialog.dismiss();
				this.progressDialog = null;				
			}
		}
	}
	
}
