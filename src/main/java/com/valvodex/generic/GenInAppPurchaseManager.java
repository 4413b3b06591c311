/*
 * Manages the app's catalog, Play billing purchases and downloadable puzzle content around a Play
 * billing service that the constructor binds to. A lazily created singleton posts each public
 * request onto one Handler, where three workers act. CatalogWorker downloads a plist catalog and a
 * bonus-puzzle list, asks Play for product details, optionally restores owned items, and merges
 * the results into GenVolumesManager volumes. ProductWorker fetches one product's icons, info text
 * and puzzle list, and PurchaseWorker runs the buy flow and volume downloads. Each worker guards
 * its run with a TimeoutTimer and reports through GenNotificationCenter notifications, and the
 * catalog notifications also move the nextDownload time that performTimedActions checks.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import com.android.vending.billing.IInAppBillingService;
import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * InApp Products Purchase Manager
 * 
 */
public class GenInAppPurchaseManager {
	/** puzzles download item of product **/
	private static final String PROD_ITEM_PUZZLES = "Puzzles";
	/** puzzle volume info texts download item of product **/
	private static final String PROD_ITEM_INFO = "Info";
	/** small product icon  **/
	private static final String PROD_ITEM_SMALL = "Small";
	/** large product icon  **/
	private static final String PROD_ITEM_LARGE = "Large";
	
	/** volume name from Catalog.plist **/
	private static final String CAT_ITEM_PRODUCT_NAME = "Product Name";
	/** Bundle identifier of product **/
	private static final String CAT_ITEM_PRODUCT_ID = "Product ID";
	/** Puzzle model **/
	private static final String CAT_ITEM_MODEL = "Model";
	/** Puzzle variant **/
	private static final String CAT_ITEM_VARIANT = "Variant";
	/** Product information url **/
	private static final String CAT_ITEM_VOLUME_INFO = "Info";
	/** Product last modified date and time **/
	private static final String CAT_ITEM_DATE = "Last modified date";
	/** Product volume url link **/
	private static final String CAT_ITEM_URL = "URL";
	/** Puzzle size **/
	private static final String CAT_ITEM_SIZE = "Size";
	/** array of product icon links **/
	private static final String CAT_ITEM_ICONS = "Icons";
	/** Set this product visible only on IPad devices **/
	private static final String CAT_ITEM_IPAD_ONLY = "iPad only";
	/** Set this product as free **/
	private static final String CAT_ITEM_FREE = "Free";
	/** Set this product difficulty level **/
	private static final String CAT_ITEM_DIFFICULTY = "Difficulty";
	/** Index of volume as it is in original catalog plist file */
	private static final String CAT_ITEM_INDEX = "Index";
	
	/** Catalog plist sections **/
	private static final String CAT_SECTION_VOLUMES = "Volumes";
	private static final String CAT_SECTION_PUZZLES = "Puzzles";	
	
	/** next repeat time after failed catalog check**/
	private static final long FAILURE_RECHECK_TIME = 60 * 60 * 1000;
	/** next repeat time after success catalog check**/
	private static final long SUCCESS_RECHECK_TIME = 24 * 60 * 60 * 1000;
	
	/**
	 * Operation timeout of 120000 ms. TimeoutTimer posts its task after this many milliseconds and
	 * tracks the same span internally in nanoseconds: 120000 × 1,000,000 = 1.2 × 10^11 ns.
	 */
	private static final long TIMEOUT  = 120000L; //2 minutes in milliseconds
	
	/**
	 * Alert texts are read from the application context during class initialization, so
	 * GenericApplication must already hold its context when this class is first used. Each failure
	 * notification from the workers carries one of these strings under the "error" key.
	 */
	private static final String CATALOG_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenCatalogErrorAlertMessage);
	private static final String PRODUCT_PURCHASE_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenProductPurchaseErrorAlertMessage);
	private static final String PRODUCT_DOWNLOAD_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenProductDownloadErrorAlertMessage);
	private static final String BONUS_DOWNLOAD_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenBonusDownloadErrorAlertMessage);
	
	/** Shared class instance */
	private static GenInAppPurchaseManager shared = null;
	
	/**
	 * Binder proxy to the billing service. It stays null until onServiceConnected runs and goes
	 * back to null on disconnect, so canPurchase returns false until then, and the sku and
	 * purchase queries below depend on the bind having completed.
	 */
	private IInAppBillingService billingService = null;
	private ServiceConnection billingServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	/**
	 * Each worker is created once per manager and reused for every request. Busy state lives in
	 * the worker's own fields, so a new request on a busy worker either returns, cancels the old
	 * run or fails, depending on the caller.
	 */
	private CatalogWorker catalogWorker = new CatalogWorker();
	private ProductWorker productWorker = new ProductWorker();
	private PurchaseWorker purchaseWorker = new PurchaseWorker();

	/**
	 * Epoch milliseconds before which performTimedActions skips the catalog download. The value 0
	 * makes the first check download at once, and the catalog observers and CatalogWorker push it
	 * one or twenty-four hours ahead.
	 */
	private long nextDownload = 0;

	/**
	 * Every public request is posted here with zero delay, so worker state is touched only on the
	 * thread whose Looper this Handler was bound to when the singleton was built.
	 */
	private Handler defaultHandler;

	/** Default contsructor */
	private GenInAppPurchaseManager(){
		// new Handler() binds to the constructing thread's Looper and throws on a thread without
		// one, so the first getSharedManager call has to come from a Looper thread such as the
		// main thread.
		this.defaultHandler = new Handler();
		// register catalog download events
		GenNotificationCenter.getSharedCenter().addObserver("systemAppClosing", null, new AppClosing());
		// These observers also receive the success and failure notifications that CatalogWorker
		// posts itself, so every catalog outcome reschedules nextDownload through them as well.
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, new CatalogUpdateSuccess());
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, new CatalogUpdateFailure());
		
		//connect to billing service
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package makes the bind resolve only to that
		// app's billing service. The result arrives later through billingServiceConn.
		serviceIntent.setPackage("com.android.vending");
		GenericApplication.getAppContext().bindService(serviceIntent, billingServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	// cancel all workers when the application closes
	private final class AppClosing implements GenNotificationCenter.Observer 
	{
		/**
		 * Cancelling closes the open connections and clears each timer, so no timeout task fires
		 * after shutdown. ProductWorker's cancel additionally posts one failure notification per
		 * product still in progress.
		 */
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
			// cancel active
			catalogWorker.cancel();
			productWorker.cancel();
			purchaseWorker.cancel();
		}
	}
	
	/**
	 * Get shared inApp purchase manager
	 * @return shared instance
	 */
	public static GenInAppPurchaseManager getSharedManager() {
		
		// The null check is not synchronized, so creation assumes calls on a single thread. The
		// new instance immediately runs performTimedActions, which downloads the catalog because
		// nextDownload starts at 0.
		if(shared == null){
			shared = new GenInAppPurchaseManager();
			shared.performTimedActions();
		}
		return shared;
	}
	
	/**
	 * Fires timer actions by time or catalog availability
	 */
	public void performTimedActions()
	{
		Log.d("InApp Purchase Manager: performTimedActions");
		
		// download catalog		
		long now = new Date().getTime();
		
		// Example: with nextDownload 90000 ms after now, no download starts and the log reports 90
		// seconds. Once now reaches nextDownload, downloadCatalog is queued.
		if( now >= nextDownload)
		{
			downloadCatalog();
		} 
		else {
			long timeout = (nextDownload - now) / 1000;
			Log.i("InApp Purchase Manager: next catalog download in %d seconds", (int)timeout);
		}
	}
		
	/**
	 * Full synchronization: it rebuilds volume data from Play product details and, with
	 * restorePurchases, also queries owned items. A running synchronization is left alone, while a
	 * running plain download is cancelled and replaced by this more complete operation.
	 */
	public void synchronizeCatalog (final boolean restorePurchases){
		
		defaultHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (catalogWorker.isWorking()){
					// already syncronizing?
					if(catalogWorker.isSyncronizeVolumes())
						return;
					// cancel working action to execute more urgent one
					catalogWorker.cancel();
				}
				// start synchronize immediately
				catalogWorker.work(true, restorePurchases, null, 0 );
			}
		}, 0);
	}
		
	/**
	 * Plain catalog refresh that only counts products missing locally. Unlike synchronizeCatalog,
	 * it never interrupts a running catalog operation.
	 */
	public void downloadCatalog(){
		defaultHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// already downloading catalog?
				if (catalogWorker.isWorking())
					return;
				// start download immediately
				catalogWorker.work(false, false, null, 0 );
			}
		}, 0);
	}
	
	/**
	 * Forced refresh of one product's icons, info text and puzzle list regardless of cached state.
	 * ProductWorker ignores the request while the same product is already in progress.
	 */
	public void synchronizeProduct(final String productId){
		defaultHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				productWorker.work(productId, true);
			}
		}, 0);
	}
	
	/**
	 * Fetches only missing or outdated metadata, comparing the volume's own date with its catalog
	 * date.
	 */
	public void downloadProductMetadata(final String productId){
		defaultHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				productWorker.work(productId, false);
			}
		}, 0);
	}
	
	/**
	 * True while any item of that product still has an open connection.
	 */
	public boolean isDownloadingProductMetadata(String productId){
		return productWorker.isWorkingOnProduct(productId);
	}
	
	/**
	 * True while any product still has pending items.
	 */
	public boolean isDownloadingProducts(){
		return productWorker.isWorking();
	}
	
	/**
	 * Asks the bound service whether in-app items are supported under version 3 of the billing
	 * interface. A response of 0 means supported; an unbound service or a RemoteException yields
	 * false.
	 */
	public boolean canPurchase(){
		
		try {
			if(billingService != null){
				final int response = billingService.isBillingSupported(3, GenericApplication.getAppContext().getPackageName(), "inapp");
				return response == 0;
			}
		} 
		catch (RemoteException e) {
		}
		
		return false;
	}
	
	/**
	 * When billing is unavailable, the failure is reported at once through purchaseWorker without
	 * going through the handler. Otherwise, any running purchase or download is cancelled in
	 * favour of this one.
	 */
	public void purchaseProduct(final String productId, final Activity owner){
		
		if(canPurchase()){
			
			defaultHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					if (purchaseWorker.isWorking()){
						// cancel working action
						purchaseWorker.cancel();
					}
					// start purchase
					purchaseWorker.work(productId, true, owner);
				}
			}, 0);
		} 
		else {
			HashMap<String, String> errorParams = new HashMap<String, String>();
       		errorParams.put("error", PRODUCT_PURCHASE_ERROR_MESSAGE);
       		errorParams.put("productId", productId);
       		purchaseWorker.reportPurchaseError(errorParams);
		}
	}
	
	/**
	 * Relays the buy activity's result, and results that arrive while no purchase is active are
	 * dropped. A pending purchase still counts as working because PurchaseWorker pauses its timer
	 * during the buy flow instead of clearing it.
	 */
	public void processProductPayment(final int requestCode, final int resultCode, final Intent data){
		defaultHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// check for active purchase
				if (!purchaseWorker.isWorking())
					return;
				// start payment processing
				purchaseWorker.processProductPayment(requestCode, resultCode, data);
			}
		}, 0);
	}
	
	/**
	 * Reuses PurchaseWorker with purchase=false. It downloads only a free or purchased volume, and
	 * it reports success without downloading when the volume is not missing.
	 */
	public void downloadMissingProduct(final String productId, final Activity owner){
		
		defaultHandler.postDelayed(new Runnable() {		
			
			@Override
			public void run() {				
				if (purchaseWorker.isWorking()){
					// cancel working action
					purchaseWorker.cancel();
				}
				// redownload purchase
				purchaseWorker.work(productId, false, owner);
			}
		}, 0);
	}
	
	/**
	 * PurchaseWorker.work recognizes the bonus id and fetches the bonus puzzle list instead of a
	 * catalog volume URL.
	 */
	public void downloadBonusProduct(Activity owner){
		// use same code as redownload
		downloadMissingProduct(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId(), owner);
	}
	
	/**
	 * Main catalog download worker
	 * 
	 */
	private class CatalogWorker 
	{
		private boolean isCancelled;
		/** loaded catalog. Key is product id */
		private HashMap<String, NSDictionary> catalog = null;
		/** list of active connection objects */
		private HashMap<String, GenURLConnection> activeConnections;
		/** list of purchased products */
		private HashMap<String, String> productsReciept = new HashMap<String, String>();
		/** persistent volume streams */
		private HashMap<String, InputStream> updatingProductsIstr = new HashMap<String, InputStream>();
		/** play store products data */ 
		private ArrayList<String> appStoreProducts = null;
		/** products request count */
		private int productsRequestCount;
		/** total number of volume to be updated after data downloaded */
		private int updatingProductsCount;
		/** last purchase restore data */
		private boolean restoreSuccess;
		/** operation timeout timer*/ 
		private TimeoutTimer timeoutTimer;
		/** update state indicators */
		private boolean downloadingCatalog;
		/**
		 * downloadingCatalog and downloadingVolumes mark the phases that getCatalogUpdateProgress
		 * turns into a fraction. restoringPurchases marks that restored purchases were applied.
		 */
		private boolean downloadingVolumes;
		private boolean restoringPurchases;
		/**
		 * Result of the latest bonus-list check. reportCatalogSuccess uses it to choose between a
		 * 24-hour and a one-hour wait before the next download.
		 */
		private boolean syncBonusSuccess;
		/**
		 * Copies of the work arguments that the completion steps read. They are reset to false
		 * after success or error.
		 */
		private boolean restorePurchases;
		private boolean syncronizeVolumes;
		private String syncronizingProductId;
						
		/**
		 * Catalog worker constructor
		 */
		public CatalogWorker() 
		{
			// init list of active connection objects
			activeConnections = new HashMap<String, GenURLConnection>();
			// init timeout
			timeoutTimer = new TimeoutTimer(new Runnable() {
				// Runs when 120 s pass without a reset. It closes all connections and reports the
				// generic catalog failure, which also schedules the next attempt one hour later.
				@Override
				public void run() {
					cancel();
					 HashMap<String, String> errorParams = new HashMap<String, String>();
                     errorParams.put("error", CATALOG_ERROR_MESSAGE);
                     reportCatalogError(errorParams);
				}				
			});
		}
		
		/**
		 * Busy means the timer holds a start stamp. That stays true while the timer is paused for
		 * the background Play queries and turns false only after clear.
		 */
		public boolean isWorking(){
			return timeoutTimer.isRunning();
		}
		
		/**
		 * Connections are cancelled and forgotten and the timer is cleared, so isWorking turns
		 * false at once and a new run can start.
		 */
		public void cancel()
		{
			// close connections
			for (GenURLConnection conn : activeConnections.values()) {
				conn.cancel(true);				
			}
			activeConnections.clear();
			// reset timer
			timeoutTimer.clear();
			isCancelled = true;
		}
		
		/**
		 * Posts the progress fraction (0 to 1) together with the phase enum to
		 * "systemCatalogUpdateProgress" listeners.
		 */
		private void reportCatalogProgress(float progress, CatalogUpdateState state)
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("progress", progress);
			params.put("state", state);

			GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdateProgress", this, params);
		}
		
		/**
		 * Download and process catalog and other products data
		 * @param syncronizeVolumes - indicates processing of volume data and notification
		 * @param restorePurchases - indicates restore purchases after catalog download
		 * @param syncronizingProductId - product being synchronized; when set, the more volumes count is not updated
		 * @param startInterval - start interval
		 */
		private void work(final boolean syncronizeVolumes, final boolean restorePurchases, final String syncronizingProductId, final int startInterval)
		{
			// A request that arrives while busy fails through a direct failure notification rather
			// than reportCatalogError. This leaves the running operation's timer and flags
			// untouched.
			if(this.isWorking()) {
            	 Log.d("InApp Purchase Manager: Catalog Worker already working. Failing action");
            	 HashMap<String, String> errorParams = new HashMap<String, String>();
                 errorParams.put("error", CATALOG_ERROR_MESSAGE);                 
                 GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdateFailure", this, errorParams);
            	 return;
             }
                          
            Log.d("InApp Purchase Manager: Started new catalog download");
            // init timeout
            timeoutTimer.reset();
            
            // The flags are reset before any connection starts so that progress and the completion
            // gates reflect only this run. Because of this, the first progress report is 0.
            this.restorePurchases = restorePurchases;
            this.syncronizeVolumes = syncronizeVolumes;
            this.syncronizingProductId = syncronizingProductId;
            this.restoreSuccess = false;
            this.isCancelled = false;
            this.downloadingCatalog = false;
            this.downloadingVolumes = false;
            this.restoringPurchases = false;
            
            // report progress
 			reportCatalogProgress(getCatalogUpdateProgress(), GenInAppPurchaseManager.CatalogUpdateState.kDownloadCatalog);
 			
            // get catalog URL
			String catalogURL = GenAppUtils.getCatalogURL();
			Log.i("InApp Purchase Manager: Catalog URL: %s", catalogURL);
			// Two downloads run side by side: the catalog plist and the bonus puzzle id list. Only
			// the catalog result feeds the Play query chain; the bonus result only sets the bonus
			// volume's update date and syncBonusSuccess.
			if (catalogURL != null && !catalogURL.isEmpty())
            {
				GenURLConnection conn = new GenURLConnection("Catalog", new GenURLConnection.OnDownloadCompleteListener() {			
                    @Override
                    public void onDownloadComplete(String requestKey, boolean success, byte[] data) 
                    {                     
                        // A failed transfer and any exception during parsing or processing both
                        // end in reportCatalogError. The connection entry is removed in either
                        // case.
                        if( !success )
                        {
                       		HashMap<String, String> errorParams = new HashMap<String, String>();
                       		errorParams.put("error", CATALOG_ERROR_MESSAGE);                       		                            		
                       		reportCatalogError(errorParams);                            
                        }
                        else try 
                        {
                        	// parse plist
                            NSDictionary catDict = (NSDictionary) PropertyListParser.parse(data);
                                
                            // process data
                            processCatalog(catDict);                                
                        } 
                        catch (Exception e) {
                       		HashMap<String, String> errorParams = new HashMap<String, String>();
                       		errorParams.put("error", CATALOG_ERROR_MESSAGE);                       		                            		
                       		reportCatalogError(errorParams);                            
                            
						}
                        
                        // release connection
                        activeConnections.remove(requestKey);                            
                    }
                });
                // download catalog from server
                conn.execute( catalogURL );
				activeConnections.put("Catalog", conn);
				// Marks the catalog phase, which is worth 0.1 of the reported progress.
				this.downloadingCatalog = true;

				String bpUrl = GenAppUtils.getFullServerURL(String.format("bonuspuzzles.aspx?app=%s", GenAppUtils.getFamilyName()));
                // create unique key
				String bpProductId = GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId() + "-sync";
                GenURLConnection bpconn = new GenURLConnection(bpProductId, new GenURLConnection.OnDownloadCompleteListener() {			
                    @Override
                    public void onDownloadComplete(String requestKey, boolean success, byte[] data) 
                    {                     
                        if( !success )
                        {                        	                            
                        	// A failed bonus transfer is not treated as a catalog error. It only
                        	// shortens the next recheck to one hour.
                        	syncBonusSuccess = false;
                        }
                        else try 
                        {
                        	GenVolumesManager.Volume volume;
                        	ByteArrayInputStream fileInputStream = new ByteArrayInputStream(data);
                            // locate volume
                            volume = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
                            // parse volume
                            GenXmlParser.PuzzleIdsData puzzleIdsData = GenXmlParser.getSharedParser().puzzleIdsParser(fileInputStream);
                            ArrayList<String> puzzlesId = puzzleIdsData.getVolumePuzzleId();
                            
                            Date updateDate = null;
                            // The epoch date new Date(0) marks the bonus volume as needing an
                            // update. It is chosen when the local volume has no puzzles but the
                            // server lists some, or when any listed id is missing locally. Only
                            // when neither applies is the server's next-update date used.
                            if (volume.getPuzzles().size() == 0 && puzzlesId.size() > 0){
                            	// volume is empty, update definitely required
                            	updateDate = new Date(0);
                            }
                            
                            String nextUpdateDateStr = puzzleIdsData.nextUpdateDate();
                            
                            if(updateDate == null){
	                            // check all volume puzzles id exist
	                            for (int i = 0; i < puzzlesId.size() && updateDate == null; i++) {
									// check does puzzle with specified id exists
	                            	int index = volume.getPuzzleIndexWithId(puzzlesId.get(i));
									// if not found, force volume update
	                            	if (index < 0){
	                            		// Example: server ids a, b, c against local a, b. Id c is
	                            		// not found, so the date becomes the epoch and the loop
	                            		// stops at its next condition check.
	                            		updateDate = new Date(0);
	                            	}
								}
                            }
                            
                            // if update date is still empty
                            if (updateDate == null && !nextUpdateDateStr.isEmpty()){
	                            // parse update date
	                            try{
		                            // Parses the server timestamp as UTC in the pattern
		                            // yyyy-MM-dd'T'HH:mm:ss'Z' with a literal Z. A parse failure
		                            // only logs and leaves the date unset.
		                            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		                            sf.setTimeZone(TimeZone.getTimeZone("GMT"));		                            
		                            updateDate = sf.parse(nextUpdateDateStr);
	                            }
	                            catch (Exception e){
	                            	Log.w("Catalog Worker failed to parse next update date of downloaded volume. Error: %s", e.getMessage());
	                            }
                            }
                            
                            // update date succesfully parsed?
                            if (updateDate != null)
                            	// save the date
                            	volume.setUpdateDate(updateDate);
                            
                            // Reached whenever no exception was thrown, even if no date could be
                            // determined.
                            syncBonusSuccess = true;
                        } 
                        catch (Exception e) 
                        {
                       		HashMap<String, String> errorParams = new HashMap<String, String>();
                       		errorParams.put("error", CATALOG_ERROR_MESSAGE);                       		                            		
                       		reportCatalogError(errorParams);                            
                            
						}
                        // release connection
                        activeConnections.remove(requestKey);                            
                    }
                });
                // download bonus puzzles list from server
                bpconn.execute( bpUrl );
                activeConnections.put(bpProductId , bpconn);
            }
            else {
           		HashMap<String, String> errorParams = new HashMap<String, String>();
           		errorParams.put("error", CATALOG_ERROR_MESSAGE);           	
           		reportCatalogError(errorParams);
            	// reportCatalogError has just scheduled a retry one hour away. This line
            	// overwrites that with now, so the next performTimedActions call retries at once.
            	GenInAppPurchaseManager.this.nextDownload = new Date().getTime();
            }            
		}
		
		/**
		 * Process downloaded catalog data
		 * @param catDict the catalog parsed data
		 */
		protected void processCatalog(NSDictionary catDict)
        		 {
			
			// report progress
 			reportCatalogProgress(getCatalogUpdateProgress(), GenInAppPurchaseManager.CatalogUpdateState.kDownloadCatalog);
			
			// The reset restarts the full 120 s window now that the catalog has arrived.
			Log.i("InApp Purchase Manager: Catalog download success");
        	// reset timeout
			timeoutTimer.reset();
			
			NSDictionary volume;
			NSArray volumes;
			String productId;
			// The new map replaces the old catalog only after every volume has been read. A cast
			// or missing-key exception inside the loop therefore leaves the previous catalog in
			// place and reaches the caller's catch.
			HashMap<String, NSDictionary> newCatalog = new HashMap<String, NSDictionary>();
			int index = 0;
			ArrayList<String> productIdList = new ArrayList<String>();			
			
			// iterate volumes
			volumes = (NSArray)catDict.get(GenInAppPurchaseManager.CAT_SECTION_VOLUMES);
		
			for (int i = 0; i < volumes.count(); i++) {
				volume = (NSDictionary)volumes.objectAtIndex(i);
				// Product ids are stored lower-cased with the root locale. Lookups in catalog by
				// the ids Play returns match only when those ids are lower case too.
				productId = volume.objectForKey(CAT_ITEM_PRODUCT_ID).toString().toLowerCase(Locale.ROOT);
				// reset updating products count
                updatingProductsCount = 0;
                // add volume to catalog list
                newCatalog.put(productId, volume);
                // Stores each volume's position in the catalog array inside its dictionary,
                // because the HashMap keeps no order. For example, the third volume gets Index 2.
                volume.put(CAT_ITEM_INDEX, index++);
                
                productIdList.add(productId);
			}
			
			// store loaded catalog
            catalog = newCatalog;
    		// reset products request count
            productsRequestCount = 0;
            // clear published products
            appStoreProducts = null;
            // destroy persistent streams
            updatingProductsIstr.clear();
			
            // add timeout interval to service operations
			timeoutTimer.pause();
			
			// process list in BG thread to avoid blocking
			AsyncTask<String, Void, ArrayList<String>> productQueryTask = new AsyncTask<String, Void, ArrayList<String>>(){
			    // Runs off the main thread while the timer is paused, so the Play queries do not
			    // count against the timeout. It returns the JSON detail strings for catalog ids
			    // Play knows. An exception in one chunk clears all details gathered so far, and
			    // later chunks still append theirs.
			    @Override
			    protected ArrayList<String> doInBackground(String... productIds) {
			        
			    	// prepare returning array list
			        ArrayList<String> productData = new ArrayList<String>();
			        
			        // prepare iterating array list
			        ArrayList<String> skuList;
			        
			        // split query by 20 items
			        for (int o = 0; o < productIds.length; o+=20) {
			        	// fill in current item id list
			        	skuList = new ArrayList<String>();
			        	// Ids go to Play in chunks of at most 20. For example, 45 ids form chunks
			        	// 0–19, 20–39 and 40–44.
			        	for (int t = o; t < Math.min(productIds.length, o+20); t++) {
			        		skuList.add(productIds[t]);
						}
			        	
			        	// prepare query
			        	Bundle skuDetails = new Bundle();
			    		skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);
			    	
			    		try {
			    			String packageName = GenericApplication.getAppContext().getPackageName();
			    			
			    			// execute in-app request.
			    			Bundle response = billingService.getSkuDetails(3, packageName, "inapp", skuDetails );
			    			
			    			// Only code 0 adds details; any other code just skips that chunk.
			    			int responseCode = response.getInt("RESPONSE_CODE");
			    			Log.d("InApp Purchase Manager: Inapp list request result = %d", responseCode);
			    			
			    			// check result code.
			    			if (responseCode == 0){
			    				// add item list to collection			    				
			    				productData.addAll(response.getStringArrayList("DETAILS_LIST"));
			    			}			    			
			    		} 
			    		catch (Exception e) {
			    			Log.w("InApp Purchase Manager: Products download from playstore failed with response: %s", e.getMessage());
			    			// request failed. Clear collected list
			    			productData.clear();
						}
			        } // end of query loop
			        
		    	    if(productData.size() > 0){
		        		 for (String item : productData) {
		        			 Log.d("InApp Purchase Manager: Inapp item = %s", item);
						}
		        	}
		        	else {
		        		 Log.d("InApp Purchase Manager: NO Inapp items found!");
		        	}

			        return productData;
			    }

			    @Override
			    protected void onPostExecute(ArrayList<String> productListResult) {
			        // doInBackground always returns a list, possibly empty, so even a total query
			        // failure continues as a catalog with no Play products.
			        if (productListResult != null){
			        	
			        	processProductsData(productListResult);
			        }
			        else {
			     	   // restore timeout control to show alert
			  		   HashMap<String, String> errorParams = new HashMap<String, String>();
			           errorParams.put("error", CATALOG_ERROR_MESSAGE);           	
			           reportCatalogError(errorParams);
			        }
			    }
			};
			
			// execute is called before productsRequestCount is raised. onPostExecute runs later on
			// the main thread, so the count is already 1 when processProductsData lowers it back
			// to 0.
			productQueryTask.execute(productIdList.toArray(new String[0]));
			
			productsRequestCount++;
			// From here on, getCatalogUpdateProgress counts the products phase.
			this.downloadingVolumes = true;


			// in-app products processing
			if( restorePurchases )
			{
				// Pages through owned items with the continuation token until Play returns none,
				// gathering every page's purchase JSON into the last response bundle. Any
				// exception marks the bundle with RESPONSE_CODE -1 and the exception message.
				AsyncTask<Void, Void, Bundle> purchasedQueryTask = new AsyncTask<Void, Void, Bundle>(){
					
				    @Override
				    protected Bundle doInBackground(Void... params) {
				    	Bundle purchases;
				    	Bundle result = null;
				    	String continuation = null;
				    	
				    	// prepare purchased items
				    	ArrayList<String> purchasedItems = new ArrayList<String>();
				    	
				        try {
				            do{
					            // fetch purchases info
				            	purchases = billingService.getPurchases(3, GenericApplication.getAppContext().getPackageName(), "inapp", continuation);
				    			result = purchases;
								// add to purchased list
				            	purchasedItems.addAll(purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));

								continuation = purchases.getString("INAPP_CONTINUATION_TOKEN");
				            } while(continuation != null);
				            
				            // add all purchased items
				            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchasedItems);
				        } 
				        catch (Exception e) {
			                // result is still null only if the very first request failed.
			                if (result == null)
			                	result = new Bundle();
			                // report other errors
			                result.putInt("RESPONSE_CODE", -1);
			                result.putString("RESPONSE_MSG", e.getMessage());
				        }

				        return result;
				    }

				    @Override
				    protected void onPostExecute(Bundle result) {
				    	
				    	// get response code
				    	int responseCode = result.getInt("RESPONSE_CODE");
				    	
		        	    // A non-zero code, including -1 from the exception path, ends the whole
		        	    // catalog run with an error.
		        	    if(responseCode == 0){
		        	    	// get purchased items
		        	    	ArrayList<String> purchasedItems = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		        	    	processRestoreData(purchasedItems);
		        	    }
		        	    else{
		        	    	Object responseText = result.getString("RESPONSE_MSG");
		        	    	// When there is no message, the numeric response code is logged
		        	    	// instead.
		        	    	if (responseText == null)
		        	    		responseText = responseCode;
		        	    	Log.w("InApp Purchase Manager: Products download from playstore failed with response: %s", responseText);
		        	    	HashMap<String, String> errorParams = new HashMap<String, String>();
				            errorParams.put("error", CATALOG_ERROR_MESSAGE);           	
				            reportCatalogError(errorParams);
		        	    }
				    }
				};
				
				purchasedQueryTask.execute();
			}
        }
		 
		/**
		 * Process data about purchased items of configuration list
		 * @param products Products data available from app store
		 */
		private void processProductsData(ArrayList<String> products) 
		{			
			// Resumes the paused timer unless a requested restore is still outstanding. The reset
			// that follows starts a fresh 120 s window in either case, since reset clears and
			// reposts the task.
			if(!restorePurchases || restoreSuccess){
				// restart timeout
				timeoutTimer.resume();
			}
			
			timeoutTimer.reset();
			
			// set loaded products data
			appStoreProducts = products;
        	// remove progress indicator
			activeConnections.remove("products");
			// decrement connection count
            productsRequestCount--;
      		
            // report progress
			reportCatalogProgress(getCatalogUpdateProgress(), GenInAppPurchaseManager.CatalogUpdateState.kUpdateVolumes);
            
            // Completes the run only if the restore branch has also finished. Otherwise, the
            // restore handler makes the final call.
            reportCatalogSuccess();
		}
		
		/**
		 * process restored purchased items data
		 * @param purchasedItems Purchased data list
		 */
		protected void processRestoreData(ArrayList<String> purchasedItems){
			// check reciept count
			if( appStoreProducts != null)
			{
				// restore timeout control
 			    timeoutTimer.resume();
			}
			
			// restart timeout
			timeoutTimer.reset();

			// Resumes the timer only when product details have already arrived, mirroring
			// processProductsData. Only items whose purchaseState is 0 count as owned: their
			// tokens go into productsReciept and the matching local volume is flagged purchased.
			// Entries are added but never removed in this class.
			Iterator<String> iterator = purchasedItems.iterator();
			boolean restoreSuccess = true;
			
			while (iterator.hasNext()){
					
				String item = iterator.next();
				// A malformed item does not stop the loop. The whole restore still fails once
				// every item has been tried.
				try
                {
	                // extract seq key and purchase state
                	JSONObject jsonObj = new JSONObject(item);
				
                	String productId = jsonObj.getString("productId");
                	String receipt = jsonObj.getString("purchaseToken");
                	
                	int purchaseState = jsonObj.getInt("purchaseState");
				
                	// add purchased item if its state is valid
                	if( purchaseState == 0 )
                	{
                		productsReciept.put(productId, receipt);
                     	GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                     	if( volume != null )
 							// declare as purchased
                     		volume.setIsPurchased(true);                    	
                	}
                }
                catch (JSONException ex)
                {
                    //save state about restore failure
                	restoreSuccess = false;
				}
			}
			
			// Stored in the field so that processProductsData and reportCatalogSuccess can tell
			// whether the restore gate is open.
			this.restoreSuccess = restoreSuccess;
			
			if (restoreSuccess){
				this.restoringPurchases = true;

			   reportCatalogProgress(getCatalogUpdateProgress(), GenInAppPurchaseManager.CatalogUpdateState.kRestorePurchases);
			   
			   reportCatalogSuccess();
			}
            else 
            {            	
				HashMap<String, String> errorParams = new HashMap<String, String>();
             	errorParams.put("error", CATALOG_ERROR_MESSAGE);           	
             	reportCatalogError(errorParams);
             }            	
		}
				
		/**
		 * The catalog phase adds 0.1. The remaining 0.9 goes to the products phase, or is split
		 * 0.45 and 0.45 with the restore when restorePurchases is set. Example: restore requested,
		 * catalog done, products request finished with 30 details gives 0.1 + 30/(0+30) × 0.45 =
		 * 0.55, and 1.0 after the restore.
		 */
		private float getCatalogUpdateProgress()
		{
			float progress = 0.0f;
			float maxProgress = 0.90f;
			
			float requests = 0.0f;
			float connections = 0.0f;
			
			if( this.downloadingCatalog )
			 {
				 // catalog downloading is 10% progress
				 progress += 0.1f;
			 }

			 if( this.downloadingVolumes )
			 {
				 requests = productsRequestCount;
				 connections = appStoreProducts.size();
			 
				 progress += (connections / (requests + connections)) * (this.restorePurchases ? maxProgress / 2 : maxProgress);
			 }
			
			if( this.restorePurchases )
			{
				if( this.restoringPurchases )
				{
					// restored purchases add the second half of the progress
					progress += maxProgress / 2;
				}				
			}
			
			return progress;
		}
		
		/**
		 * Report catalog download process
		 */
		private void reportCatalogSuccess()
		{
			// catalog ready to process?
			if( !syncronizeVolumes || updatingProductsCount == this.updatingProductsIstr.size() )
        	{                   	
				// all received data is loaded?
				if( appStoreProducts != null && productsRequestCount <= 0 )
				{                		
					// Three gates must hold. First, the stream count check, which processCatalog
					// makes trivially true by resetting both sides to 0. Second, product details
					// present with no request open. Third, a restore either not requested or
					// successful. Whichever background handler finishes last passes all three.
					if( !restorePurchases || restoreSuccess)
					{
						// stop datupdate
						this.timeoutTimer.clear();
						
						// update data                		                
		                updateDownloadedData();
				
			            // reset update state
			            this.restorePurchases = false;
			            // The next-download time is written after updateDownloadedData has posted
			            // systemCatalogUpdated. It waits 24 hours only when the bonus-list check
			            // also succeeded, and one hour otherwise.
			            this.syncronizeVolumes = false;
			            // next download after success date
	                	GenInAppPurchaseManager.this.nextDownload = new Date().getTime() + (this.syncBonusSuccess ? SUCCESS_RECHECK_TIME : FAILURE_RECHECK_TIME);
					}
				}
        	}
		}
		
		/**
		 * Clears the timer so isWorking turns false, then posts the failure and clears the mode
		 * flags. The one-hour retry is assigned after the post, following whatever the failure
		 * observer wrote during it.
		 */
		public void reportCatalogError(HashMap<String, String> errorResult)
		{
			// stop execution timer
			this.timeoutTimer.clear();
			GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdateFailure", this, errorResult);
			
			// reset update state
            this.restorePurchases = false;
            this.syncronizeVolumes = false;
            // next download after failure date				   		            
        	GenInAppPurchaseManager.this.nextDownload = new Date().getTime() + FAILURE_RECHECK_TIME;
		}
		
		/**
		 * Update loaded data
		 */
		private void updateDownloadedData()
		{
			// Counters for catalog products that have no local volume, split by the tablet-only
			// flag. Only the non-synchronizing branch raises them.
			int extraVolumeCount = 0;
			int extraTabletVolumeCount = 0;
			String productId;
			NSDictionary volume;
			GenVolumesManager.Volume vol;
			String volInfo;
			String volName;
			NSDate nsDate;
			Date catalogDate;
			NSArray icons;
			boolean isFree;
			boolean isTabletOnly;
			String volPrice;
            
			// get family instance
			GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
			
			//avoid checking premium settings for the device    		
            GenAppUtils.getDeviceType();
            
            // Synchronizing mode creates or updates a local volume for each Play product that also
            // appears in the catalog. Name, description and price come from Play; URLs, icons,
            // dates and flags come from the catalog.
            if( syncronizeVolumes ){
            	JSONObject jsonObject;
			            	
                for (String productData : appStoreProducts) {
                	
                	try
                    {
                		// Each detail string passes through HtmlCompat first, which turns HTML
                		// entities and tags in the Play text into plain characters before JSON
                		// parsing.
                		String html = HtmlCompat.fromHtml(productData, 0).toString();
                        jsonObject = new JSONObject(html);
                        // extract product id
                        productId = jsonObject.getString("productId" );
                        // price is optional
                        volPrice = jsonObject.getString("price");
                        volName = jsonObject.getString("title");
                        volInfo = jsonObject.getString("description");
                        
                    }
                    catch( Exception ex )
                    {
                    	// A missing key, including price, skips that product entirely.
                    	Log.w("InApp Purchase Manager: Data parse error %s for object: %s", ex.getMessage(), productData);                        
                    	continue;
                    }
                	
                	// getting volume from its name
                	vol = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);

					// Play products that are absent from the catalog are skipped.
					volume = catalog.get(productId);
					
					if (volume == null)
						continue;
					
					// The Free and tablet-only flags default to false when the catalog omits them.
					if(volume.objectForKey(CAT_ITEM_FREE) != null){
						isFree = ((NSNumber)volume.objectForKey(CAT_ITEM_FREE)).boolValue();
					} else {
						isFree = false;
					}
					
					if(volume.objectForKey(CAT_ITEM_IPAD_ONLY) != null){
						isTabletOnly = ((NSNumber)volume.objectForKey(CAT_ITEM_IPAD_ONLY)).boolValue();
					} else {
						isTabletOnly = false;
					}
					
					// Free volumes show an empty price instead of the Play price.
					if(isFree)
						volPrice = "";
					
					// The catalog's Last modified date becomes the volume's catalog date, which
					// ProductWorker compares with the volume's own date.
					nsDate = (NSDate)volume.objectForKey(CAT_ITEM_DATE);
					catalogDate = nsDate.getDate();
					
					// insert product if not present at main list
                	if( vol == null ) {
                		// add discovered volume to family
                		vol = GenVolumesManager.getSharedManager().newVolume(productId);
					}
                	
            		if( volName == null && volume.objectForKey(CAT_ITEM_PRODUCT_NAME) != null){
            			volName = volume.objectForKey(CAT_ITEM_PRODUCT_NAME).toString();
            		}
            		if( volName == null ) volName = "";
            		// arrange volume name format
            		int nameTail = volName.indexOf(" (");
            		// Everything from the first " (" onwards is cut, and each " - " becomes a line
            		// break. For example, "Classic - Easy (Puzzles)" becomes "Classic", a newline,
            		// then "Easy".
            		if(nameTail >= 0){
            			volName = volName.substring(0, nameTail);
            		}
					
					vol.setName(volName.replace(" - ", "\n"));
                
					if(volInfo == null){
						volInfo = "";
					}
					vol.setInfo(volInfo);
					
					if(volPrice == null) volPrice = "";
					vol.setPrice(volPrice);
					
					// set volume and info urls
					vol.setVolumeUrl( volume.objectForKey(GenInAppPurchaseManager.CAT_ITEM_URL).toString() );
					vol.setInfoUrl( volume.objectForKey(GenInAppPurchaseManager.CAT_ITEM_VOLUME_INFO).toString() );
                
				// handle icons
				icons = (NSArray)volume.objectForKey( GenInAppPurchaseManager.CAT_ITEM_ICONS );
				// The first icon URL is the small thumbnail and the second is the large one;
				// further entries are ignored.
				if( icons.count() > 0 )
					vol.setSmallUrl( icons.objectAtIndex(0).toString() );
				if( icons.count() > 1 )
					vol.setLargeUrl( icons.objectAtIndex(1).toString() );
				
				if(catalogDate != null){
					vol.setCatalogDate(catalogDate);
				}
				
				vol.setTabletOnly(isTabletOnly);
				
				// Each processed volume, whether new or existing, is passed to
				// family.updateVolume.
				family.updateVolume(vol);
			}
		}
            
		else 
		{
			// calculate volumes without synchronizations. Do not create any
			for (String productData : appStoreProducts) 
			{
				// Without synchronization nothing is created: each Play product found in the
				// catalog but not locally only raises a counter. Detail strings are parsed here
				// without the HTML step.
				JSONObject jsonObject;
				
				try
				{
					jsonObject = new JSONObject(productData);
					// extract product id
					productId = jsonObject.getString("productId" );
				}
				catch( Exception ex )
				{
					continue;
				}
            
				volume = catalog.get(productId);
				vol = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
				
				// skip products missing in catalog
				if(volume == null)
					continue;
				
				if(volume.objectForKey(CAT_ITEM_IPAD_ONLY) != null ){
					isTabletOnly = ((NSNumber)volume.objectForKey(CAT_ITEM_IPAD_ONLY)).boolValue();
				} else {
					isTabletOnly = false;
				}
			
				// Example: three such products, one flagged iPad only, give extraVolumeCount 2 and
				// extraTabletVolumeCount 1. These counts reach the family only when
				// syncronizingProductId is null, and in synchronizing mode both stay 0.
				if(vol == null){
					if(isTabletOnly){
						extraTabletVolumeCount++;
					} else {
						extraVolumeCount++;
					}
				}
			}
		}
            
            // inform volume count
            if( syncronizingProductId == null )
               family.setMoreVolumesCount(extraVolumeCount, extraTabletVolumeCount);
            
            // processs restore purchases
            if( restorePurchases )
            {
				// With a restore requested, every local volume is reconciled against
				// productsReciept. A receipt marks the volume purchased; a paid volume without one
				// loses its puzzle list and purchased flag; free volumes without receipts are left
				// unchanged.
				for ( GenVolumesManager.Volume restoredVolume : family.getVolumes() ) 
				{
					if( productsReciept.get( restoredVolume.getVolumeId() ) != null )
					{
						restoredVolume.setIsPurchased(true);
					}
					else if( !restoredVolume.getIsFree() )
					{
						// clear puzzles list preserving empty volume
						restoredVolume.setPuzzles(null);
						restoredVolume.setIsPurchased(false);
					}
				}
            }
            
            // send update notification
            GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdated", this, null);
            // systemCatalogUpdated is posted after every completed run, and systemVolumesUpdated
            // only in synchronizing mode. Both go out before reportCatalogSuccess resets the
            // flags.
            if( syncronizeVolumes )
            	GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
		}

		boolean isRestorePurchases() {
			return restorePurchases;
		}

		/**
		 * Read by synchronizeCatalog so that a running synchronization is not cancelled and
		 * restarted.
		 */
		boolean isSyncronizeVolumes() {
			return syncronizeVolumes;
		}
	}
	
	
    /**
     * Product metadata download worker (texts, images, volumes)
     */
	private class ProductWorker 
	{
		private TimeoutTimer timeoutTimer;
		/** Data downloading active connections
		 *  Map <key, number> structure:<br>
		 *  #1 - product id #2 - metadata item type */
		private HashMap<String, HashMap<String, GenURLConnection>> activeConnections;
		/** indicate succesfull state for metadata request */
		private HashMap<String, Boolean> successState;
		
		/**
		 * Busy state here comes from the connection map, not the timer. A product stays active
		 * until the last of its item connections has reported.
		 */
		public ProductWorker() 
		{
			// init list of active connection objects
			activeConnections = new HashMap<String, HashMap<String, GenURLConnection>>();
			// init success state list
			successState = new HashMap<String, Boolean>();
			// init timeout
			timeoutTimer = new TimeoutTimer(new Runnable() {
				@Override
				public void run() {
					cancel();					
					// report error
					HashMap<String, String> errorParams = new HashMap<String, String>();
                     errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);                    
                     reportProductError(errorParams);
				}
			});
		}
		
		/**
		 * Cancels every connection, then posts a separate systemProductUpdateFailure with
		 * "Operation was cancelled" for each product still in progress, and finally drops all
		 * bookkeeping.
		 */
		public void cancel()
		{
			// close connections. Report each failure case
			for (Map.Entry<String, HashMap<String, GenURLConnection>> item : activeConnections.entrySet()) {
				for (GenURLConnection conn : item.getValue().values()) {
					conn.cancel(true);
				}

				HashMap<String, String> errorParams = new HashMap<String, String>();
                errorParams.put("error", "Operation was cancelled");
                errorParams.put("productId", item.getKey());
				
				GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateFailure", this, errorParams);
			}
			
			activeConnections.clear();
			// reset success states
			successState.clear();
		}
		
		public boolean isWorking(){
			return activeConnections.size() > 0;
		}
		
		public boolean isWorkingOnProduct(String productId){
			return activeConnections.containsKey(productId);
		}
		
		/**
		 * Starts up to four parallel downloads for one product. Each is keyed "productId#Item" so
		 * the shared listeners can split the key back into product and item, which means product
		 * ids must not contain '#'.
		 */
		public void work(final String productId, final boolean synchronize){
			
			GenVolumesManager.Volume volume;
			boolean productAvailable;
			
			volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
			
			// A product already in progress is ignored rather than restarted, before its success
			// flag is reset. Later, reportProductError flips that flag to false while other items
			// are still pending.
			if(isWorkingOnProduct(productId)){
            	return;
            }
			
			// prepare connections list
			HashMap<String, GenURLConnection> connections = new HashMap<String, GenURLConnection>();
			
			// prepare default success state
			successState.put(productId, true);
			
			productAvailable = volume.getIsFree();
			
			if(!productAvailable){
				productAvailable = volume.getIsPurchased();
			}
			
			boolean iPadOnly = false;
			
			if(volume != null){
				iPadOnly = volume.getTabletOnly();
			}
			
			Date catalogDate;

            // In synchronizing mode the catalog date is the maximum Date, so the info condition
            // below always sees the volume's date as older.
            if( !synchronize ){
            	catalogDate = volume.getCatalogDate();
            }            
            else
            	// set max date
            	catalogDate = new Date(Long.MAX_VALUE);            	
            
            String subfolderItemKey;
            String downloadUrl;
            GenURLConnection conn;
			
			// download small icon
            subfolderItemKey = String.format(Locale.US, "%s#%s", productId, PROD_ITEM_SMALL);
            // Icons download when forced, or when a URL is known and no thumbnail is stored yet.
            if( synchronize || ( volume.getSmallUrl() != null && !volume.hasSmallThumbnail() ) )
            {
            	                            
	        	// set version url
	        	downloadUrl = GenAppUtils.getFullServerURL(volume.getSmallUrl());		
	        		
	            // create unique key                            
	            conn = new GenURLConnection(subfolderItemKey, thumbnailDownloadCompleteListener);
	            // download icon from server
	            conn.execute( downloadUrl );
	            
	            // record download request
	            connections.put(PROD_ITEM_SMALL, conn);
            }

            // download large icon
            subfolderItemKey = String.format(Locale.US, "%s#%s", productId, PROD_ITEM_LARGE);
            if( synchronize || ( volume.getLargeUrl() != null && !volume.hasLargeThumbnail() ) )
            {
            	// set version url
            	downloadUrl = GenAppUtils.getFullServerURL(volume.getLargeUrl());
            	
            	// create unique key
                conn = new GenURLConnection(subfolderItemKey, thumbnailDownloadCompleteListener);
                conn.execute( downloadUrl );
                
                // record download request
                connections.put(PROD_ITEM_LARGE, conn);
            }

            // download info texts
            subfolderItemKey = String.format(Locale.US, "%s#%s", productId, PROD_ITEM_INFO);
            // Info text downloads when forced or when an info URL exists, and only if no puzzle
            // info is stored or the volume's date is older than its catalog date.
            // reportProductSuccess later copies the catalog date into the volume date, which stops
            // repeat downloads.
            if( (synchronize || volume.getInfoUrl() != null) && (volume.getPuzzlesInfo().length() == 0 || volume.getDate().before(catalogDate)) )
            {
            	// set version url
            	downloadUrl = GenAppUtils.getFullServerURL(volume.getInfoUrl());
            	
            	// create unique key
                conn = new GenURLConnection(subfolderItemKey, infoDownloadCompleteListener);
                conn.execute( downloadUrl );
                
                // record download request
                connections.put(PROD_ITEM_INFO, conn);
            }

            // download volume
            subfolderItemKey = String.format(Locale.US, "%s#%s", productId, PROD_ITEM_PUZZLES);
            // The puzzle list downloads only for free or purchased volumes, and only on tablets
            // when the volume is tablet-only. Outside synchronization, it also requires the volume
            // to report available puzzles.
            if( ( synchronize || volume.getAvailablePuzzlesCount() > 0 ) 
            		&& ( volume.getIsPurchased() || volume.getIsFree() )
            		&& ( !iPadOnly || GenAppUtils.isDeviceTablet())
            		)
            {
            	// set version url
            	downloadUrl = GenAppUtils.getFullServerURL(volume.getVolumeUrl());
            	
            	// create unique key
                conn = new GenURLConnection(subfolderItemKey, puzzlesDownloadCompleteListener);
                conn.execute( downloadUrl );
                
                // record download request
                connections.put(PROD_ITEM_PUZZLES, conn);
            }
    		
    		// Registration and the begin notification happen only if at least one item was
    		// started. "items" lists the started item names, for example [Small, Info].
    		if(connections.size() > 0){
    			// add connection set to active list
    			activeConnections.put(productId, connections);
    			
    			// prepare params for notification
    			HashMap<String, String> params = new HashMap<String, String>();
    			params.put("productId", productId);
          		params.put("items", Arrays.toString(connections.keySet().toArray()));
    			
          		GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateBegin", this, params);
    		}
		}
		
        /**
         * Report products update events. 
         * @param result - contains the productId and item values that updated successfully
         */
        private void reportProductSuccess(HashMap<String, String> result)
        {
              // Called after each item finishes, with that item already removed from the pending
              // map. The volume date is stamped with the catalog date only when this was the last
              // item and no item failed. The product is forgotten once its map is empty, and a
              // success notification is posted for every item.
              String productId = result.get("productId");
              HashMap<String, GenURLConnection> connections = activeConnections.get(productId);
              boolean isSuccess = connections.size() == 0 && successState.get(productId);
              
              // change date only of successfully updated products
              if(isSuccess){
            	  GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
            	  if(volume.getCatalogDate() != null)
            		  volume.setDate(volume.getCatalogDate());
              }
              
              if(connections.size() == 0){
            	  activeConnections.remove(productId);
            	  successState.remove(productId);
              }
              
              GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateSuccess", this, result);
        }
        
        /**
         * Report products update errors. 
         * @param errorResult - contains the productId and item values that updates with error
         */
        public void reportProductError(HashMap<String, String> errorResult)
        {
        	// While other items are still pending, the product stays active with its success flag
        	// cleared, so the final reportProductSuccess will not stamp the date. With nothing
        	// pending, the product is removed immediately.
        	String productId = errorResult.get("productId");
            HashMap<String, GenURLConnection> connections = activeConnections.get(productId);
            // keep the product active while other connections are pending
            if (connections != null && connections.size() != 0){
            	successState.put(productId, false);
            }
            else{
            	activeConnections.remove(productId);
  		      	successState.remove(productId);
            }
            GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateFailure", this, errorResult);
        }
        
        private GenURLConnection.OnDownloadCompleteListener thumbnailDownloadCompleteListener = new GenURLConnection.OnDownloadCompleteListener() 
        {
        	public void onDownloadComplete(String key, boolean success, byte[] data) 
            {    
           		// A key such as "productId#Small" splits into product and item. The item is
           		// removed from the pending map before any outcome is reported, so the report sees
           		// only the remaining items.
           		String[] values = key.split("#");
           		String productId = values[0];
           		String item = values[1];
           		Boolean small = item.equals(PROD_ITEM_SMALL);
           		
               	HashMap<String, GenURLConnection> connections = activeConnections.get(productId);
				connections.remove(item);
				
				if(!success){

 					HashMap<String, String> errorParams = new HashMap<String, String>();
                	errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
 					errorParams.put("productId", productId);
                	errorParams.put("item", item);
                	// report error
                	reportProductError(errorParams);
                	
                	return;
 				}
				
				Log.i("InApp Purchase Manager: product %s thumbnail download success", key);
            
				GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
				
				// check that the data is a decodable image
            	BitmapFactory.Options options = new BitmapFactory.Options();
            	// Decodes only the image bounds without allocating pixels. A negative width means
            	// the bytes are not an image, so null is stored instead, and the item still
            	// reports success.
            	options.inJustDecodeBounds = true;
            	BitmapFactory.decodeByteArray(data, 0, data.length, options);
            	// check the decode result
            	if(options.outWidth < 0){
            		data = null;
            	}
            	
            	// save image
            	if(small){
            		volume.setSmallThumbnail(data);
            	}
            	else {
            		volume.setLargeThumbnail(data);
            	}
            	
            	if(data != null)
            		Log.i("InApp Purchase Manager: product %s thumbnail SAVE success. Image size: %.3f KB", key, ((double)data.length) / 1024);
 				else 
 					Log.i("InApp Purchase Manager: product %s thumbnail SAVE FAILURE", key);
				
 				HashMap<String, String> params = new HashMap<String, String>();
				params.put("productId", productId);
               	params.put("item",  item);
               	
               	reportProductSuccess(params);
            }
        };
    		
        private GenURLConnection.OnDownloadCompleteListener infoDownloadCompleteListener = new GenURLConnection.OnDownloadCompleteListener() 
        {
          public void onDownloadComplete(String key, boolean success, byte[] data) 
          {
        	  NSDictionary addDict;
        	  String[] values = key.split("#");
        	  String productId = values[0];
        	  String item = values[1];
        		
        	  HashMap<String, GenURLConnection> connections = activeConnections.get(productId);
        	  connections.remove(item);
        	
        	  if(!success){
        		  
        		  HashMap<String, String> errorParams = new HashMap<String, String>();
                  errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
  				  errorParams.put("productId", productId);
                  errorParams.put("item", item);
                  // report error
                  reportProductError(errorParams);
                  return;
        	  }
        	
        	  Log.i("InApp Purchase Manager: product %s info download success", key);
            
        	  int puzzleCount = 0;
            
        	  GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
  
  			if( volume == null ){
  				HashMap<String, String> errorParams = new HashMap<String, String>();
 				errorParams.put("error", "Volume not found");
 				errorParams.put("productId", productId);
   				errorParams.put("item", item);
   				// report product error
   				reportProductError(errorParams);
   				return;
  			}
  			
  			try {
				// The info file is a plist whose Puzzles array holds one dictionary per puzzle.
				// Each dictionary becomes one numbered line of the info text.
				addDict = (NSDictionary)PropertyListParser.parse(data);
			} catch (Exception e) {

 				HashMap<String, String> errorParams = new HashMap<String, String>();
				errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
 				errorParams.put("productId", productId);
  				errorParams.put("item", item);
  				// report product error
  				reportProductError(errorParams);
  				return;
			}
          	
          	int i;
          	NSDictionary puzzleDict;
          	NSArray puzzlesArray;
          	StringBuilder sb;
          	NSNumber difficulty;
          	String sizeText;
          	String difficultyText;
          	boolean isTabletBonus;
          	int difficultyLevel;
          	
          	puzzlesArray = (NSArray)addDict.objectForKey(PROD_ITEM_PUZZLES);
          	sb = new StringBuilder();        	
          	Resources resources = GenericApplication.getAppResources();
        	// The difficulties array is indexed by the Difficulty number, which is 0 when absent,
        	// and it is recycled after the loop.
        	TypedArray difficulties = resources.obtainTypedArray(R.array.difficulties);
        
        	boolean isTablet = GenAppUtils.isDeviceTablet();
			for (i = 0; i < puzzlesArray.getArray().length; i++) 
			{
				// will be interpreted as puzzle bonus package
				boolean isBonus = false;
				puzzleDict = (NSDictionary)puzzlesArray.objectAtIndex(i);
				if(puzzleDict.objectForKey(CAT_ITEM_IPAD_ONLY) != null ){   				
					isTabletBonus = ((NSNumber)puzzleDict.objectForKey(CAT_ITEM_IPAD_ONLY)).boolValue();
				} else {
					isTabletBonus = false;
				}
				
				// A puzzle flagged iPad only inside a volume that is not itself tablet-only counts
				// as a tablet bonus. It gets the bonus legend text and, on phones, is left out of
				// puzzleCount.
				if( isTabletBonus  && !volume.getTabletOnly() ){
					isBonus = true;
				}
				
				difficulty = (NSNumber)puzzleDict.objectForKey(CAT_ITEM_DIFFICULTY);
				if(difficulty != null){
					difficultyLevel = difficulty.intValue();
				} else {
					difficultyLevel = 0;
				}
				
				sizeText = puzzleDict.objectForKey(CAT_ITEM_SIZE).toString();
				// Three text styles are used. Multi-sudoku builds the size from a format string
				// and uses difficulty names. Dot-a-Pix replaces the difficulty with a single- or
				// multi-line label and formats a numeric size. Other apps use the raw size with
				// the difficulty name.
				if(GenericApplication.getAppContext().getResources().getBoolean(R.bool.isMultiSudoku)){
					sizeText = GenericApplication.getAppContext().getString(R.string.SudPuzzleInfoSizeShortFmt, puzzleDict.objectForKey(CAT_ITEM_SIZE).toString());
					difficultyText = difficulties.getString(difficultyLevel);
				} else if(GenericApplication.getAppContext().getResources().getBoolean(R.bool.isDot_a_Pix)){											
					
					boolean is3Dlines = false;
					
					String variant = puzzleDict.objectForKey(CAT_ITEM_VARIANT).toString();
					
					if(variant != null && variant.equals("3")){
						is3Dlines = true;
					}
					else {
						// The model is split on dots, and any part equal to "3" selects the
						// multi-line label. For example, model "1.3" splits into "1" and "3" and
						// matches.
						String model = puzzleDict.objectForKey(CAT_ITEM_MODEL).toString();
						
						if(model.length() > 0){
							String[] different3DModels = model.split("\\.");
							if(different3DModels.length > 0){
								for (int mi = 0; mi < different3DModels.length; mi++) {
									if(different3DModels[mi].equals("3")){
										is3Dlines = true;
										break;
									}
								}
							}										 
						}
					}
					
					if(is3Dlines){
						difficultyText = GenericApplication.getAppContext().getString(R.string.DapPuzzleMultiLine);
					}
					else{
						difficultyText = GenericApplication.getAppContext().getString(R.string.DapPuzzleSingleLine);
					}
	            	
	            	sizeText = puzzleDict.objectForKey(CAT_ITEM_SIZE).toString();
	                int dapSize = 0;
	                if (sizeText != null && sizeText.length() > 0)
	                	dapSize = Integer.parseInt(sizeText);
	                
	                // Sizes of 0 or less keep the raw text; positive sizes go through the short
	                // size format.
	                if(dapSize > 0){
	                	sizeText = GenericApplication.getAppContext().getString(R.string.DapPuzzleInfoSizeFmtShort, String.format(Locale.ROOT, "%d", dapSize));
	                }
	                
				} else {
					difficultyText = difficulties.getString(difficultyLevel);
				}
				
          		String bonusText = "";
            	//set legend catalog symbols
            	if( isBonus ){
               	    bonusText = GenericApplication.getAppContext().getString(R.string.GenVolumeInfoPuzzleEntryTabletBonus);
                }
            	
            	//skip bonus puzzles processing for not tablets
              	if( isTablet || !isBonus)
              		puzzleCount++;
            	
              	if( sizeText == null ) sizeText = "";
  				// Example: the first puzzle, size "15x15", difficulty "Easy", not a bonus, gives
  				// "1.  15x15 Easy " plus a newline. The trailing space comes from the empty bonus
  				// text.
  				sb.append(String.format("%d.  %s %s %s\n", i+1, sizeText, difficultyText, bonusText));
  				
  			}
			
        	difficulties.recycle();
        	// save volume info field
        	volume.setPuzzlesInfo(sb.toString());
        	// puzzleCount includes every puzzle except tablet bonuses on non-tablet devices.
        	volume.setInfoPuzzlesCount(puzzleCount);
  		
  			Log.i("----------------");
  			Log.i( " Update Volume: %s" , volume.getVolumeId() );
  			Log.i( " volume info: %s" , volume.getInfo() );
  			Log.i( " puzzlesInfo: %s" , volume.getPuzzlesInfo() );
  			Log.i("----------------");

  			HashMap<String, String> params = new HashMap<String, String>();
            params.put("productId", productId);
            params.put("item", item);
            // report product success
            reportProductSuccess(params);
          }
        };
        
        private GenURLConnection.OnDownloadCompleteListener puzzlesDownloadCompleteListener = new GenURLConnection.OnDownloadCompleteListener() {			
   			public void onDownloadComplete(String key, boolean success, byte[] data) 
            {
   				String[] values = key.split("#");
				String productId = values[0];
				String item = values[1];
				
               	HashMap<String, GenURLConnection> connections = activeConnections.get(productId);
				connections.remove(item);
				
				if(!success){
					
					HashMap<String, String> errorParams = new HashMap<String, String>();
					errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
					errorParams.put("productId", productId);
					errorParams.put("item", item);
					// restore error state
					reportProductError(errorParams);
					activeConnections.remove(key);
					return;
				}
      
				Log.i("InApp Purchase Manager: product %s puzzles download success", key);
				
				GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
				
				if( volume == null ){
					HashMap<String, String> errorParams = new HashMap<String, String>();
					errorParams.put("error", "Volume not found");
					errorParams.put("productId", productId);
					errorParams.put("item", item);
					// set product error
					reportProductError(errorParams);
					return;
				}
				
				InputStream  fileInputStream;
				
				try{
					fileInputStream = new ByteArrayInputStream(data);
				}
				catch (Exception e) {
					
					HashMap<String, String> errorParams = new HashMap<String, String>();
					errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
					errorParams.put("productId", productId);
					errorParams.put("item", item);
					// set product error
					reportProductError(errorParams);
					return;
				}
				
				// backup puzzle reference
				ArrayList<GenVolumesManager.Puzzle> puzzleBackup = volume.getPuzzles();
		                                
                // The old puzzle list is kept by reference and put back if parsing or progress
                // calculation throws, so a bad download leaves the volume as it was.
                try 
                {
                    // volumeParser replaces the volume's puzzles with the downloaded ids and
                    // masks, and calculateProgress then runs on the new list.
                    volumeParser(fileInputStream, volume);
                    
	                volume.calculateProgress();
	                
                } 
                catch (Exception e) {
                	
                	// restore backup on error
                	volume.setPuzzles(puzzleBackup);
					
					HashMap<String, String> errorParams = new HashMap<String, String>();
					errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
					errorParams.put("productId", productId);
					errorParams.put("item", item);
					// set product error
					reportProductError(errorParams);
					return;
				}
                
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("productId", productId);
                params.put("item", item);
                reportProductSuccess( params);
            }
		};
    }
	
	/**
	 * Purchase items actions helper class.
	 */
	private class PurchaseWorker 
	{
		private TimeoutTimer timeoutTimer;
		private boolean isCancelled;
		
		/**
		 * Request code handed to the buy activity. processProductPayment accepts only results that
		 * carry the same code, and requestProductId names the product in the already-owned case.
		 */
		private int requestId;
		private String requestProductId;
		/** Product volume download callback */
		private GenURLConnection.OnDownloadCompleteListener productDownloadCompleteListener = new GenURLConnection.OnDownloadCompleteListener() 
        {
        	public void onDownloadComplete(String key, boolean success, byte[] data) 
            {
        		// The timer is paused while the result is handled and restarted once data has
        		// arrived. reportPurchaseSuccess or reportPurchaseError then clears it.
        		timeoutTimer.pause();
        		
        		// Connection keys here are bare product ids, so comparing with the bonus id
        		// identifies bonus downloads and selects the bonus error text.
        		boolean isBonus = key.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
        		
        		if(!success){
					
					HashMap<String, String> errorParams = new HashMap<String, String>();
					errorParams.put("error", isBonus ? BONUS_DOWNLOAD_ERROR_MESSAGE : PRODUCT_DOWNLOAD_ERROR_MESSAGE);
					errorParams.put("productId", key);
					// restore error state
					reportPurchaseError(errorParams);
					activeConnections.remove(key);
					return;
        		}
      
        		Log.d("InApp Purchase Manager: product download success: %s", key);
  			  
        		// restart timer
        		timeoutTimer.reset();
  			  
        		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(key);
                
                // save puzzle list not to destroy it on failure
                ArrayList<GenVolumesManager.Puzzle> puzzleBackup = volume != null ? volume.getPuzzles() : null;        		        
  			  
        		ByteArrayInputStream  fileInputStream = new ByteArrayInputStream(data);
        		String nextUpdateDateStr;
        		// parse volume data
        		try 
        		{
        			// The parser returns the next-update date text. On failure, the puzzle backup
        			// is restored when the volume exists.
        			nextUpdateDateStr = volumeParser(fileInputStream, volume);
        		}
        		catch (Exception e) {
        			// restore puzzle list
        			if(volume != null)
        				volume.setPuzzles(puzzleBackup);
        					
        			HashMap<String, String> errorParams = new HashMap<String, String>();
        			errorParams.put("error", isBonus ? BONUS_DOWNLOAD_ERROR_MESSAGE : PRODUCT_DOWNLOAD_ERROR_MESSAGE);
        			errorParams.put("productId", key);
        			// restore error state
        			reportPurchaseError(errorParams);
        			activeConnections.remove(key);
        			return;
        		}
        		
        		// special operations required for bonus volume
        		if(isBonus && !nextUpdateDateStr.isEmpty()){
					Date volUUDate;
					
        			// For the bonus volume, a next-update date later than the server's date
        			// becomes the update date. Otherwise, an epoch update date, the marker
        			// CatalogWorker uses to force an update, is replaced by the maximum Date.
        			try
        			{
                     	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                     	sf.setTimeZone(TimeZone.getTimeZone("GMT"));
                     
                     	volUUDate = sf.parse(nextUpdateDateStr);
                     	//set bonus volume update date
                     	if( volUUDate.after( GenServerInfoManager.getSharedManager().getServerDate() ) ){
						   volume.setUpdateDate( volUUDate );
                     	}
                     	else if ( volume.getUpdateDate().equals(new Date(0)) ) 
                     	{
                     		//set default zero date
                     		volume.setUpdateDate( new Date(Long.MAX_VALUE));
                     	}
        			}
        			catch (Exception e) 
        			{
        				Log.w("InApp Purchase Manager: productDownloadCompleteListener failed to set update date for bonus volume. Error: %s", e.getMessage());
        			}
        		}	  
  			  
        		volume.calculateProgress();
  			  
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("productId", key);
        		
        		// set product success volume is updated
        		reportPurchaseSuccess(params);
        		
        		activeConnections.remove(key);
            }
        };
		/**
		 * Receipts of purchases completed through processProductPayment, kept separately from the
		 * receipts CatalogWorker restores.
		 */
		private HashMap<String, String> productsReciept = new HashMap<String, String>();
		private HashMap<String, String> availableProducts = new HashMap<String, String>();
		private HashMap<String, GenURLConnection> activeConnections;
		
		public PurchaseWorker() 
		{
			// init list of active connection objects
			activeConnections = new HashMap<String, GenURLConnection>();
			// init timeout
			timeoutTimer = new TimeoutTimer(new Runnable() {				
				@Override
				public void run() {
					// On timeout, connections are cancelled and a download failure is reported
					// with an empty productId.
					cancel();					
					
					HashMap<String, String> errorParams = new HashMap<String, String>();
                    errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                    errorParams.put("productId", "");
                    
                    reportPurchaseError(errorParams);
				}
			});
		}

		/**
		 * Stays true while the timer is paused during the buy flow, which is what lets
		 * processProductPayment reach this worker.
		 */
		public boolean isWorking(){
			return timeoutTimer.isRunning();
		}
		
		public void cancel()
		{
			// close connections
			for (GenURLConnection conn : activeConnections.values()) {
				conn.cancel(true);				
			}
			activeConnections.clear();
			// reset timer
			timeoutTimer.clear();
			isCancelled = true;
		}
		
		/**
		 * Purchase or redownload product
		 * @param productId - product id
		 * @param purchase - if true purchase product, otherwise redownload
		 * @param owner - invoking activity
		 */
		public void work(String productId, boolean purchase, Activity owner){
			
			// A request made while busy only reports a failure and leaves the running operation
			// untouched.
			if(this.isWorking()){
            	Log.i("InApp Purchase Manager: Product Worker already working. Failed to purchase %s", productId);
               	 HashMap<String, String> errorParams = new HashMap<String, String>();
                    errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                    errorParams.put("productId", productId);
                    reportPurchaseError(errorParams);
               	 	return;
            }
            
			Log.d("InApp Purchase Manager: Started new product download");
            // init timeout
			timeoutTimer.reset();
			// Cleared here and set by cancel. processProductPayment reports cancelled=true and
			// skips the download when a cancel came in between.
			isCancelled = false;
            
            boolean isBonus = productId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
			GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
            
			if( volume == null ){
				Log.w("InApp Purchase Manager: Product %s failed - matching volume not found", purchase ? "purchase" : "download");
				HashMap<String, String> errorParams = new HashMap<String, String>();
				errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
				errorParams.put("productId", productId);                    
				// set purchase error
				reportPurchaseError(errorParams);
				return;
			}        	
			
			// A non-bonus volume without a volume URL first fetches the catalog. Its handler fills
			// URLs and icons for the local volumes, then makes the same bonus, download or
			// purchase choice as the branches below.
			if( !isBonus && TextUtils.isEmpty(volume.getVolumeUrl()) ) 
            {
				// get catalog URL
				String catalogURL = GenAppUtils.getCatalogURL();
				// must have atleast one url
				if( TextUtils.isEmpty(catalogURL) )
				{
					Log.w("InApp Purchase Manager: Product %s failed - volume url is missing", purchase ? "purchase" : "download");
					HashMap<String, String> errorParams = new HashMap<String, String>();
					errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
					errorParams.put("productId", productId);                    
					// set purchase error
					reportPurchaseError(errorParams);
					return;
				}
				
				//
				// need to load catalog info to identify volume url
				//            	
                GenURLConnection conn = new GenURLConnection("Catalog", new GenURLConnection.OnDownloadCompleteListener() {			
                    
                	@Override
                    public void onDownloadComplete(String requestKey, boolean success, byte[] data) 
                    {                     
	                    try 
	                    {
	                    	// parse plist
	                        NSDictionary catDict = (NSDictionary) PropertyListParser.parse(data);
	                            
	                        // process data
	                        processCatalog(catDict, productId, purchase, owner);
	                            
	                    } 
	                    catch (Exception e) 
	                    {
	                    	// Any parse or processing exception is handled like a failed transfer.
	                    	success = false;
	                    }
	                    
	              		if(!success){
	              			Log.w("InApp Purchase Manager: Product %s failed - volume url is missing", purchase ? "purchase" : "download");
	              			HashMap<String, String> errorParams = new HashMap<String, String>();
	              			errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
	              			errorParams.put("productId", productId);                    
	              			// set purchase error
	              			reportPurchaseError(errorParams);
	              		}
                        // release connection
                        activeConnections.remove(requestKey);
                    }
                });
                // download catalog from server
                conn.execute( catalogURL );
                
    			activeConnections.put("Catalog", conn);
            } 
			else if (isBonus){
				
				downloadBonusProduct();
				
			}
			else if (!purchase){
				downloadProduct(productId);
			}
			else{
				purchaseProduct(productId, owner);
			}
		}
		
		/**
		 * process downloaded catalog meta
		 * @param catDict - catalog dictionary
		 * @param productId - requested product id for purchase, redownload of bonus puzzle
		 * @param purchase - if true purchase product, otherwise redownload
		 * @param invokeActivity - invoking activity
		 */
		private void processCatalog(NSDictionary catDict, String productId, boolean purchase, Activity invokeActivity)
		{
			NSArray volumes;
			NSDictionary volume;
			
			GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
			GenVolumesManager.Volume vol;
			// iterate volumes
			volumes = (NSArray)catDict.get(CAT_SECTION_VOLUMES);

			for (int i = 0; i < volumes.count(); i++) {
				//pick up next volume
				volume = (NSDictionary)volumes.objectAtIndex(i);			
				
				// Only catalog volumes that already exist locally are updated, with ids
				// lower-cased as in CatalogWorker.
				vol = family.getVolumeWithId(volume.objectForKey(CAT_ITEM_PRODUCT_ID).toString().toLowerCase(Locale.ROOT));
				
				if( vol != null ) {
    				// update purchased volume data
    				vol.setVolumeUrl(volume.objectForKey(CAT_ITEM_URL).toString());
    				vol.setInfoUrl(volume.objectForKey(CAT_ITEM_VOLUME_INFO).toString());
    				// handle icons
    				NSArray icons = (NSArray)volume.objectForKey( CAT_ITEM_ICONS );
    				if( icons.count() > 0 )
    					vol.setSmallUrl( icons.objectAtIndex(0).toString() );
    				if( icons.count() > 1 )
    					vol.setLargeUrl( icons.objectAtIndex(1).toString() );
    			}
			}
			
			if(productId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())){
				
				downloadBonusProduct();
			}
			else if (!purchase){
				
				downloadProduct(productId);
			}
			else {
				
				purchaseProduct(productId, invokeActivity);
			}
		}
		
		/**
		 * Purchase product. Complete purchase processing in processPayment 
		 * @param productId - product id
		 * @param invokeActivity - invoking activity
		 */
		private void purchaseProduct(String productId, Activity invokeActivity) {
			
			// generate payload for security signature
	        String payload = packPayload(productId);  
	       
	        try {
	        	
	        	// Requests a buy intent for the item, passing a payload built from the product id,
	        	// the current time and the device id.
	        	Bundle buyIntentBundle = GenInAppPurchaseManager.this.billingService.getBuyIntent(3, 
	        			GenericApplication.getAppContext().getPackageName(), 
	        			productId, "inapp", payload);
	        	
	        	int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
	        	// Code 0 launches the Play purchase screen. Code 7 is treated as already owned:
	        	// the volume is marked purchased and success is posted with cancelled=true. Any
	        	// other code is reported as a purchase error.
	        	if(responseCode == 0){
	        	
	       	        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					
	       	        // request id derived from product id
					this.requestId = Math.abs(productId.hashCode()) & 0xffff;
					// Example: a product id hashing to -70000 gives abs 70000, and 70000 & 0xffff
					// is 4464. The mask keeps every request code within 0..65535.
					this.requestProductId = productId;
					
					// stop service timer before user response
					this.timeoutTimer.pause();
					
		        	// The timer was paused just before this call, so the time the user spends on
		        	// the purchase screen does not trigger the timeout.
		        	invokeActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), this.requestId, new Intent(),
		        		    Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	        		
	        	}else if (responseCode == 7){
	        		
	        		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
					if( volume != null )
							// declare as purchased
                    		volume.setIsPurchased(true);                    	
	        		
	        		HashMap<String, String> purchaseSuccessParams = new HashMap<String, String>();
                	purchaseSuccessParams.put("productId", productId);
                	purchaseSuccessParams.put("cancelled",Boolean.toString(true));
                	
               		GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", this, purchaseSuccessParams);
	        	}
	        	else{
	        		
                	Log.w("InApp Purchase Manager: Products download from playstore failed with code: %d", responseCode);
                	HashMap<String, String> errorParams = new HashMap<String, String>();
                	errorParams.put("error", PRODUCT_PURCHASE_ERROR_MESSAGE);
                	errorParams.put("productId", productId);
                	// not purchased. Report error
                	reportPurchaseError(errorParams);
	        	}
	        } catch (Exception e) {
	        	Log.w("InApp Purchase Manager: Products download from playstore failed with response: %s", e.getMessage());
				
            	HashMap<String, String> errorParams = new HashMap<String, String>();
            	// The exception's localized message is preferred as the alert text when it is
            	// non-empty.
            	errorParams.put("error", e.getLocalizedMessage() != null && e.getLocalizedMessage().length() > 0 ? e.getLocalizedMessage() : PRODUCT_PURCHASE_ERROR_MESSAGE);
            	errorParams.put("productId", productId);
            	// not purchased. Report error
            	reportPurchaseError(errorParams);
			}
	        
		}
		
		/**
		 * Completes product purchase
		 * @param requestCode - purchase request code
		 * @param resultCode - purchase result code
		 * @param data - transaction data
		 */
		public void processProductPayment(int requestCode, int resultCode, Intent data){
			boolean processing = false;
			String productId = null;

			// Results with another request code or with no data fall straight through to the error
			// report.
			if (requestCode == requestId && data != null) {
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

				// Success needs RESULT_OK, response 0 and purchase JSON. The receipt is stored,
				// the volume is flagged purchased, success is posted, and the volume is downloaded
				// unless a cancel came in between. A missing local volume throws there and the
				// catch turns it into the error path.
				if (resultCode == Activity.RESULT_OK && responseCode == 0 && purchaseData != null) {

					JSONObject jo;

					try {
						jo = new JSONObject(purchaseData);
						productId = jo.getString("productId");
						String receipt = jo.getString("purchaseToken");

						productsReciept.put(productId, receipt);

						GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
						// declare purchased
						volume.setIsPurchased(true);

						HashMap<String, String> params = new HashMap<String, String>();
						params.put("productId", productId);
						params.put("cancelled",Boolean.toString(isCancelled));

						// notify purchase completion
						GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", this, params);
						// download wished volume
						if (!isCancelled)
							downloadProduct(productId);

						processing = true;

					} catch (Exception ex) {
						processing = false;
					}
				} 
				else if(resultCode == Activity.RESULT_CANCELED && responseCode == 7){
					// item is already owned
					productId = this.requestProductId;

					// A cancelled result with response 7 means the item is already owned. The
					// stored requestProductId names the product, since no purchase JSON comes with
					// this case.
					GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
					if( volume != null )
							// declare as purchased
                    		volume.setIsPurchased(true);  
                    
					HashMap<String, String> params = new HashMap<String, String>();
                	params.put("productId", productId);
                	params.put("cancelled",Boolean.toString(isCancelled));
                	
					GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", this, params);
					// download wished volume
					if(!isCancelled)
						downloadProduct(productId);
					
					processing = true;
				}
			}
			
			if (!processing) {
				// On the error path, the product id is read from the purchase JSON when possible.
				// Missing data or invalid JSON yields an empty id.
				try {
					// get purchased data
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					// extract product id
					JSONObject jo = new JSONObject(purchaseData);
					productId = jo.getString("productId");
				}
				catch (Exception ex){
					productId = null;
				}
				
				// Return error message
				HashMap<String, String> errorParams = new HashMap<String, String>();
                errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                errorParams.put("productId", productId == null ? "" : productId);                    
                
                reportPurchaseError(errorParams);
			}
		}
		
		/**
		 * pack payment data. the payment is verified on server side
		 * @param productID
		 * @return hashed payload
		 */
		private String packPayload(String productID)
		{
			// Payload layout before hashing is id@date-string@device-id. SHA-1 is tried first,
			// then MD5, then plain hex of the bytes if neither digest is available.
			String payload = String.format("%s@%s@%s", productID, new Date().toString(), GenAppSecurity.getDeviceId());
			
			try {
				return GenAppSecurity.SHA1(payload);
			} catch (NoSuchAlgorithmException e) {
				try {
					return GenAppSecurity.MD5(payload);
				} catch (NoSuchAlgorithmException ex) {
					return GenAppSecurity.convertToHex(payload.getBytes());
				}
			}						
		}
		
		/**
		 * Redownload existed receipt volume or check for free one 
		 * @param productId - product id
		 */
		private void downloadProduct(String productId)
		{
			
			// A volume is downloadable only when it exists locally and is free or purchased. A
			// volume that is not missing reports success immediately, with no download, which also
			// clears the timer.
			GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
			boolean isFree = volume != null ? volume.getIsFree() : false;
			boolean isPurchased = volume != null ? volume.getIsPurchased() : productsReciept.get(productId) != null;
			
			if(volume == null || (!isPurchased && !isFree))
			{
				HashMap<String, String> errorParams = new HashMap<String, String>();
				errorParams.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
				errorParams.put("productId", productId);
				// product is not available for download
				reportPurchaseError(errorParams);
				return;
			}
			
			if(!volume.getIsMissing() )
			{
				HashMap<String, String> params = new HashMap<String, String>();
                params.put("productId", productId);
                // set product purchased
                reportPurchaseSuccess(params); 
				return;
			}
			
			// init timeout
			timeoutTimer.reset();
			
			// The volume URL goes through getFullServerURL. The connection key is the product id,
			// which productDownloadCompleteListener expects.
			String downloadUrl = GenAppUtils.getFullServerURL(volume.getVolumeUrl());
			// create connection
			GenURLConnection conn = new GenURLConnection(productId, productDownloadCompleteListener);
			// start download
			conn.execute(downloadUrl);
			// add to active connections
			activeConnections.put(productId, conn);
		}
		
		/**
		 * Special download procedure of bonus volume
		 */
		private void downloadBonusProduct(){
			// init timeout
			timeoutTimer.reset();
			// calculate Bonus puzzle URL
			String downloadUrl = GenAppUtils.getFullServerURL(String.format("bonuspuzzles.aspx?app=%s", GenAppUtils.getFamilyName()));
			// Same bonuspuzzles.aspx endpoint that CatalogWorker checks, but keyed by the plain
			// bonus id so the completion listener recognizes the bonus.
			String bonusVolumeID = GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId();
			
			// create unique key
			GenURLConnection bconn = new GenURLConnection(bonusVolumeID, productDownloadCompleteListener);
			// download
			bconn.execute(downloadUrl);
			// add to active connection list
			activeConnections.put(bonusVolumeID, bconn);
		}
		
		/**
	     * Report products update events. 
	     * @param result - contains the productId and item values that updated successfully
	     */
	    private void reportPurchaseSuccess(HashMap<String, String> result)
	    {
	    	// Success posts both a download-success notification and systemVolumesUpdated, then
	    	// clears the timer so isWorking becomes false.
	    	GenNotificationCenter.getSharedCenter().postNotification("systemProductDownloadSuccess", this, result);
	    	GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
	    	// clear operation timer
	    	timeoutTimer.clear();
	    }
	    
	    /**
         * Report products update errors. 
         * @param errorResult - contains the productId and item values that updates with error
         */
        public void reportPurchaseError(HashMap<String, String> errorResult)
        {
        	// The timer is cleared before the post, so the worker is already idle when listeners
        	// react.
        	timeoutTimer.clear();
        	GenNotificationCenter.getSharedCenter().postNotification("systemProductDownloadFailure", this, errorResult);
        }
    }
	
	// repeat downloads after configured time interval
	private final class CatalogUpdateSuccess implements GenNotificationCenter.Observer 
	{
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
			// next download after success date
			nextDownload = new Date().getTime() + SUCCESS_RECHECK_TIME;
		}
	}
	
	// repeat downloads after configured time interval
	private final class CatalogUpdateFailure implements GenNotificationCenter.Observer 
	{
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
			
			// When the network manager is monitoring and reports no connection, nextDownload is
			// set to now so the next timed check retries. Otherwise the retry is one hour away;
			// for example, a failure at time T with the network reachable sets T + 3,600,000 ms.
			if( GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable() ){
				// try again immediate 
				nextDownload = new Date().getTime();
			} else {
				// next download after failure date				   		            
				nextDownload = new Date().getTime() + FAILURE_RECHECK_TIME;
			}
		}
	}
	
    /**
     * Safe timer to track operation timeouts
     */
	private class TimeoutTimer 
	{
		/**
		 * timeoutStart is a System.nanoTime stamp that also serves as the running flag, with 0
		 * meaning stopped. timeoutDelay is in nanoseconds, while the handler delay is in
		 * milliseconds.
		 */
		private long timeoutStart = 0;
		private long timeoutDelay = 0;
		private Runnable timeoutTask;
		private Handler timeoutHandler;

		public TimeoutTimer(Runnable task) {
			timeoutHandler = new Handler();
			timeoutTask = task;
		}

		/**
		 * Clearing removes the pending task and zeroes both fields; it is the only way isRunning
		 * becomes false.
		 */
		public void clear() {
			timeoutStart = 0;
			timeoutDelay = 0;
			timeoutHandler.removeCallbacks(timeoutTask);
		}

		/**
		 * Each reset discards any pending firing and schedules a full 120 s. The stored delay is
		 * 120000 × 1,000,000 = 1.2 × 10^11 ns.
		 */
		public void reset() {
			clear();
			timeoutDelay = TIMEOUT * 1000000L;
			timeoutStart = System.nanoTime();
			timeoutHandler.postDelayed(timeoutTask, TIMEOUT);
			Log.d("InApp Purchase Manager resetTimer: fire changed to %.2f seconds", (double) TIMEOUT / 1000);
		}

		/**
		 * Pausing removes the pending firing but leaves timeoutStart non-zero, so the owner still
		 * counts as working. timeoutDelay receives the nanoseconds since the last start, and
		 * timeoutStart moves to now. Example: pausing 30 s after a reset stores 3 × 10^10 ns,
		 * which resume turns into a 30000 ms delay.
		 */
		public void pause() {
			timeoutHandler.removeCallbacks(timeoutTask);
			long timePassed = System.nanoTime() - timeoutStart;
			timeoutDelay = timePassed;
			timeoutStart += timePassed;
		}

		/**
		 * Resume does nothing after clear, because the delay is then 0. Otherwise it restarts the
		 * clock and posts the task after timeoutDelay converted to milliseconds.
		 */
		public void resume() {
			if (timeoutDelay > 0) {
				timeoutStart = System.nanoTime();
				timeoutHandler.postDelayed(timeoutTask, timeoutDelay / 1000000);
				Log.d("InApp Purchase Manager resumeTimer: fire in %.2f seconds", (double) timeoutDelay / 1000000000);
			}
		}

		public boolean isRunning() {
			return timeoutStart > 0;
		}
	}
	
	/**
	 * Puzzle volume parser
	 * @param fileInputStream - stream of volume data
	 * @return string date representation of volume's updateDate
	 */
	public static String volumeParser(InputStream fileInputStream, GenVolumesManager.Volume volume) throws Exception
	{
		// Shared by ProductWorker and PurchaseWorker. It parses the volume XML, replaces the
		// volume's puzzle ids and masks, and returns the next-update date text. Parser exceptions
		// propagate so that callers can restore their puzzle backup.
		GenXmlParser parser = GenXmlParser.getSharedParser();
		
		GenXmlParser.VolumeData volumnData = parser.volumeParser(fileInputStream);
		
		ArrayList<String> volumeIds = volumnData.getPuzzleIds();
		ArrayList<Integer> puzzleMasks = volumnData.getPuzzleMasks();
		String nextVolumeUpdateDate = volumnData.getNextUpdateDate();
		
		volume.setVolumeWithPuzzlesId(volumeIds,puzzleMasks);
		
		return nextVolumeUpdateDate;
	}
	
	/**
	 * Puzzle save info parser
	 * @param data - save data as string
	 * @return list of totalTime, solved and emptyCells values 
	 */
	public static ArrayList<String> saveInfoParser(String data) throws Exception
	{
		// Returns exactly three strings, in the order total time, solved, empty cells.
		GenXmlParser parser = GenXmlParser.getSharedParser();
		// parse data
		GenXmlParser.SaveData saveData = parser.saveParser(data);
		String totalTime = saveData.getTimeTotal();
        String numSolved = saveData.getSolved();
        String emptyCells = saveData.getEmpty();
		
        ArrayList<String> saveInfo = new ArrayList<String>();
        saveInfo.add(totalTime);
        saveInfo.add(numSolved);
        saveInfo.add(emptyCells);
		
        return saveInfo;
	}

	/**
	 * Phase sent with each "systemCatalogUpdateProgress" notification.
	 */
	public enum CatalogUpdateState
	{		
		/** catalog is downloading */
		kDownloadCatalog,
		/** catalog downloaded, volumes is updating */
		kUpdateVolumes,
		/** volumes updated, restoring purchases */
		kRestorePurchases;
		
		/**
		 * Numbering starts at 1: kDownloadCatalog is 1, kUpdateVolumes is 2 and kRestorePurchases
		 * is 3.
		 */
		public int getValue(){
			return ordinal() + 1;
		}
	}
}
