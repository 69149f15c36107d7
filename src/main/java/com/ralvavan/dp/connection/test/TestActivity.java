/*
 * An activity for exercising the connection helper by hand. It shows a full-screen image view and
 * obtains the helper, then initializes the helper with a file path on external storage. When
 * initialization reports success, it connects with the activity itself as listener and starts the
 * test run. As the ConnectionListener it receives the helper's results: most callbacks only log
 * the error message or do nothing, a successful connection starts a source request and a title
 * listing, and a preview result is drawn into the image view.
 */
package com.ralvavan.dp.connection.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.zave.ZavePart;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TestActivity extends Activity implements ConnectionListener {
	/**
	 * Log tag for this activity; the account callbacks log under "DPConnect" instead.
	 */
	private static final String TAG = "DPConnection";
	/**
	 * Set in onCreate before any test runs; every test method and callback reaches the helper
	 * through this field.
	 */
	ConnectionHelper dpConnect = null;
	/**
	 * Created in onCreate as the whole content view; onIssuePreviewFinished draws into it.
	 */
	ImageView view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Debug.LOGENABLED) {
			Log.i(TAG, "onCreate");
		}
		
		// A plain ImageView sized to fill its parent serves as the entire layout, so no layout
		// resource is needed.
		view = new ImageView(this);
		view.setLayoutParams(new TableLayout.LayoutParams(
			TableLayout.LayoutParams.FILL_PARENT,
			TableLayout.LayoutParams.FILL_PARENT));
		setContentView(view);
		dpConnect = ConnectionHelper.getInstance(this);
		
		// Built from the external storage root plus a fixed relative path, and handed to
		// initialize below.
		String path = Environment.getExternalStorageDirectory()
			+ "/myKiosk/certificat.aveapp";
		// Connecting and testing happen only inside this callback, and only when it reports true;
		// on false the activity stays idle with an empty view.
		dpConnect.initialize(path,
			new OnConnectionHelperInitializedListener() {

				@Override
				public void onConnectionHelperInitialized(boolean initialized) {
					if (initialized) {
						dpConnect.connect(TestActivity.this);
						// Called right after connect returns rather than from
						// onConnectionEtablished, so the test run does not wait on the connection
						// result.
						launchTests();
					}
				}
			});
	}
	
	/**
	 * Runs pushTests only; inAppTests and accountTests are not called from here.
	 */
	private void launchTests() {
		pushTests();
	}
	
	/**
	 * Starts three requests one after another without waiting on each other's callbacks: a login
	 * with fixed credentials and the true flag, a title listing that asks for each title's issues,
	 * and an issue purchase added to the account.
	 */
	private void inAppTests() {
		Log.d(TAG, "inAppTests");
		dpConnect.connect("test@test.test", "1234", new OnConnectionEstablishedListener() {
			@Override
			public void onConnectionEtablished(ConnectionError error) {
				Log.d(TAG, "test " + error.getMessage());
			}
		}, true);

		dpConnect.getAllTitles(new AllTitlesListener() {

			@Override
			public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
				for (TitleInfo title : allTitles) {

					// One issue request per title; new Date(0) is the Unix epoch, the smallest
					// non-negative time value, passed as the date argument.
					dpConnect.getIssuesForTitle(title.getId(), new Date(0), ConnectionGlobals.IssueAvailability.All, null, new AllIssuesListener() {

						@Override
						public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error) {

							Log.i(TAG, "onAllIssuesFinished, error:" + error.getMessage() + " allIssues:" + allIssues.size());
							for (IssueInfo info : allIssues) {
								Log.d(TAG, info.getId());
							}
						}
					});
				}
			}
		});

		String issueId = "9B21C53D3DD310D771A2C7B5AA82D3F6";
		String receipJson = "truc";
		String signature = "truc";
		String price = "3";
		boolean isTablet = true;

		// Uses the fixed issue id, receipt, signature and price set just above; the price travels
		// as the string "3", and the result is logged together with its request id.
		dpConnect.addIssueToCurrentAccount(issueId, receipJson, signature, price, isTablet, new OnIssueAddedListener() {

			@Override
			public void onIssueAdded(String issueId, ConnectionError error, String requestId) {
				Log.d(TAG, "onIssueAdded : error:\"" + error.getMessage() + "\" requestId:" + requestId);
			}
		});
	}
	
	/**
	 * Lists the titles, then requests the issues of the first title in the list with a null date
	 * and discards the result.
	 */
	private void accountTests() {
		dpConnect.getAllTitles(new AllTitlesListener() {
			
			@Override
			public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
				dpConnect.getIssuesForTitle(allTitles.get(0).getId(), null , ConnectionGlobals.IssueAvailability.All, null, new AllIssuesListener() {
					
					@Override
					public void onAllIssuesFinished(String titleId,
							List<IssueInfo> allIssues, ConnectionError error) {
					}
				});
			}
		});
	}
	
	/**
	 * Subscribes with an empty token and a null second argument, passing this activity as
	 * listener; the outcome arrives in onNotificationSubscribed.
	 */
	private void pushTests() {
		String token = "";
		dpConnect.subscribeToNotifications(token, null, this);
	}

	/**
	 * Each account callback logs at error level whatever the outcome, since the message is printed
	 * even for a success.
	 */
	@Override
	public void onAccountCreationFinished(ConnectionError errorNumber) {
		Log.e("DPConnect", "ConnectionHelperAccountCreationDidFinishWithError: " + errorNumber.getMessage());
	}

	@Override
	public void onLookUpAccountFinished(ConnectionError errorNumber) {
		Log.e("DPConnect", "ConnectionHelperLookUpDidFinishWithError: " + errorNumber.getMessage());
	}

	@Override
	public void onAccountLinked(ConnectionError errorNumber) {
		Log.e("DPConnect", "ConnectionHelperLinkDidFinishWithError: " + errorNumber.getMessage());
	}

	@Override
	public void onAccountUnlinked(ConnectionError errorNumber) {
		Log.e("DPConnect", "ConnectionHelperUnlinkDidFinishWithError: " + errorNumber.getMessage());
	}

	@Override
	public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error) {
	}

	/**
	 * Acts only on the NoError type: it then asks for the source of a fixed issue with an empty
	 * updatedSince string and lists all titles, logging the list's string form.
	 */
	@Override
	public void onConnectionEtablished(ConnectionError errorNumber) {
		if (errorNumber.getType() == ConnectionError.ConnectionErrorType.NoError) {
			String updatedSince = "";

			dpConnect.getSourceForIssue("730323899D7F4F5FA4801634405338DB", updatedSince, null, new SourceIssueListener() {

				@Override
				public void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, ConnectionError error, List<ZavePart> parts) {
					
				}
			});
			dpConnect.getAllTitles(new AllTitlesListener() {
				
				@Override
				public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
					Log.e("Test", allTitles.toString());
					
				}
			});
		}
	}

	@Override
	public void onTransactionRestored(ConnectionError error, String payload) {
	}
	
	@Override
	public void onNotificationSubscribed(ConnectionError error) {
		Log.d(TAG, "onSubscribed : " + error.getMessage());
	}

	@Override
	public void onNotificationUnsubscribed(ConnectionError error) {
		Log.d(TAG, "onUnsubscribed : " + error.getMessage());
	}


	@Override
	public void onIssueMiniThumbFinished(HashMap<String, Object> issueInfo) {
	}

	/**
	 * Reads the "image" entry of the map and casts it to Bitmap; a missing entry gives null, which
	 * leaves the image view empty.
	 */
	@Override
	public void onIssuePreviewFinished(HashMap<String, Object> issueInfo) {
		
		Bitmap b = (Bitmap) issueInfo.get("image");
		view.setImageBitmap(b);
	}

	@Override
	public void onIssueSummaryFinished(HashMap<String, Object> issueInfo) {
		
	}

	@Override
	public void onIssueThumbFinished(HashMap<String, Object> issueInfo) {
	}
	

	@Override
	public void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, ConnectionError error, List<ZavePart> parts) {
	}

	@Override
	public void onIssuesMetadataFinished(HashMap<String, Object> metadataInfo, ConnectionError errorNumber) {
		
	}

	@Override
	public void onUserSubscriptionsFinished(String titleId, List<ProductInfo> allSubscriptions, ConnectionError error) {
    }
	
	 /**
	  * Pairs a hash with a hashUBIH value; the no-argument constructor leaves both as empty
	  * strings, the other sets both.
	  */
	 public class Hashes {
	        private String hash         = "";
	        private String hashUBIH     = "";
	        
	        Hashes () {
	        }
	        
	        Hashes (String hash, String hashUB) {
	            this.hash      = hash;
	            this.hashUBIH  = hashUB;
	        }
	    }
}
