/*
 * Shows one region's article in a WebView, with font-size buttons and sharing buttons. onCreate
 * takes the region from DataManager.currentRegion. It then either reads a cached Article from a
 * file named after the region's content id, or asks DownloadManager to fetch it, which calls
 * articleComplete back from a worker thread. articleComplete stores and re-caches the article and
 * builds a styled HTML page. The font buttons change text_size and call articleComplete again to
 * rebuild it.
 */
package com.selvimex.npaper.smallviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvimex.npaper.R;
import com.selvimex.npaper.data_manager.Article;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Region;
import com.selvimex.npaper.download_manager.DownloadManager;
import com.selvimex.npaper.file_manager.FileManager;

public class MyArticleView extends Activity implements OnClickListener {
	private Region thisRegion;
	private Article article_data;
	private WebView webview;
	/**
	 * The font buttons step this by 5 between 10 and 30, giving 10, 15, 20, 25 or 30. It serves
	 * both as the body's text-size-adjust percentage and as the pixel size written into the
	 * article's inline font sizes.
	 */
	private int text_size = 10;
	/**
	 * Screen width in pixels, read once in onCreate; images are capped at this minus 30 so they
	 * fit inside the two 15px side margins.
	 */
	private int max_width;
	ProgressDialog progressDialog;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisRegion = DataManager.sharedManager().currentRegion;
		
		// no title bar, with progress bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		// set layout
		setContentView(R.layout.activity_webview);
		DataManager.sharedManager().trackView("Article View");	
		// content_id is parsed as a long here, so a non-numeric id throws NumberFormatException
		// before the WebView is added.
		DataManager.sharedManager().trackEvent("Region", "hit", "Article",  Long.parseLong(thisRegion.content_id));
		LinearLayout article_big_view = (LinearLayout) findViewById(R.id.article_big_view);

		// create the webview and add it to the layout
		webview = new WebView(this);
		article_big_view.addView(webview);

		webview.getSettings().setJavaScriptEnabled(true);

		// this line adds the progress bar while the page loads
		final Activity activity = this;
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different scales.
				// The progress meter will automatically disappear when we reach 100%
				activity.setProgress(progress * 100);
			}
		});
		
		webview.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		});

		// get the screensize
		Display display = getWindowManager().getDefaultDisplay(); 
		max_width = display.getWidth();
		
		progressDialog = ProgressDialog.show(this, "Loading ...", "Please wait.", true);
		
		FileManager fileManager = new FileManager();
		// A non-null object from the cache file means the article was loaded before; the file is
		// read a second time to pass it on. Only the network branch leaves the dialog showing
		// until articleComplete dismisses it.
		if (fileManager.readObjectFromFile(getApplicationContext(), thisRegion.content_id+"_article.fis") != null){
			articleComplete((Article) fileManager.readObjectFromFile(getApplicationContext(), thisRegion.content_id+"_article.fis"));
			progressDialog.dismiss();
		}else{
			DownloadManager downloadManager = new DownloadManager();
			// Passing this lets DownloadManager call articleComplete once the JSON is parsed; if
			// parsing fails, no callback arrives.
			downloadManager.getArticleDetails(thisRegion.content_id, this);
		}

		ImageView font_decrease = (ImageView) findViewById(R.id.font_decrease);
		font_decrease.setOnClickListener(this);
		ImageView font_increase = (ImageView) findViewById(R.id.font_increase);
		font_increase.setOnClickListener(this);
		ImageView facebook_button = (ImageView) findViewById(R.id.facebook_buttonn);
		facebook_button.setOnClickListener(this);
		ImageView twitter_button = (ImageView) findViewById(R.id.twitter_buttonn);
		twitter_button.setOnClickListener(this);
		ImageView pinterest_button = (ImageView) findViewById(R.id.pinterest_buttonn);
		pinterest_button.setOnClickListener(this);
		ImageView email_button = (ImageView) findViewById(R.id.email_buttonn);
		email_button.setOnClickListener(this);
		
		//enable pinch and zoom
		webview.getSettings().setSupportZoom(true);
	}
	
	
	public void articleComplete(Article article_data){
		progressDialog.dismiss();
		this.article_data = article_data;
		FileManager fileManager = new FileManager();
		// Rewrites the cache on every call, including each font change and each cache hit, so the
		// file holds the article as last shown.
		fileManager.writeFileWithObject(getApplicationContext(), thisRegion.content_id+"_article.fis", this.article_data, 0);
		
		// Posting to the WebView runs the page building on the UI thread, which matters because
		// DownloadManager calls this method from its worker thread.
		webview.post(new Runnable() {
			public void run() {
				String mime = "text/html";
				String encoding = "utf-8";
				
				// build a styled html page for the article
				webview.loadDataWithBaseURL(null, "", mime, encoding, null);
				String html = "<html><head><style>" +
						" body {-webkit-text-size-adjust:" + text_size + "%; margin-left: 15px; margin-right: 15px; margin-top:10px;} "+
  						"img{width:auto;height:auto;max-width:"+(max_width-30)+"px;margin-left:0px;} " +
  						"a{width:100px;} " +
  						"</style></head><body><h3>"+
  						MyArticleView.this.article_data.title+"</h3>"+
  						MyArticleView.this.article_data.content_html+
  						"</body></html>";
				
				String new_font_size = "font-size:" + text_size + "px;";
				// Replaces each inline size written as font-size, digits, px and a semicolon with
				// the current size. For example, "font-size:14px;" becomes "font-size:20px;" when
				// text_size is 20. Sizes written with spaces or other units keep their value.
				String new_html = html.replaceAll("(font-size:){1}([0-9]+)(px;){1}", new_font_size);
				
				webview.loadDataWithBaseURL(null, new_html, mime, encoding, null);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.font_decrease){
			// The bounds hold text_size within 10 to 30, and a press before the article has loaded
			// does nothing.
			if (text_size > 10 && article_data != null){
				text_size = text_size - 5;
				articleComplete(article_data);
			}
		}
		else if (v.getId() == R.id.font_increase){
			if (text_size < 30 && article_data != null) {
				text_size = text_size + 5;
				articleComplete(article_data);
			}
		}
		else if (v.getId() == R.id.facebook_buttonn){
			// The article's npaper_url is the shared link; optString leaves it empty when the API
			// sent none.
			String link = "http://www.facebook.com/sharer/sharer.php?u="+article_data.npaper_url; 
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		else if (v.getId() == R.id.twitter_buttonn){
			String link = "http://twitter.com/intent/tweet?text="+article_data.npaper_url; 
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		else if (v.getId() == R.id.pinterest_buttonn){
			String link = "http://pinterest.com/pin/create/bookmarklet/?url="+article_data.npaper_url+"&media="+article_data.thumb; 
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		else if (v.getId() == R.id.email_buttonn){
			// ACTION_SEND with an HTML type lets the chooser list any app that accepts shared
			// content, not only mail apps.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, article_data.npaper_url);

			startActivity(Intent.createChooser(emailIntent, "Send Email"));
		}
		
	}
}
