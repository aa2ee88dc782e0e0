/*
 * Fetches npaper API data on background threads. getIssuesList stores the publication list as
 * Issue rows and then signals DataManager's responseHandler. getArticleDetails hands one parsed
 * Article to a MyArticleView. Both build the URL from DataManager's host and key plus a query held
 * in api, and both return before any data arrives.
 */
package com.selvimex.npaper.download_manager;

import android.util.Log;

import com.selvimex.npaper.data_manager.Article;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Issue;
import com.selvimex.npaper.smallviews.MyArticleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
	/**
	 * Every request overwrites this; each method first copies the full URL into a final local, so
	 * a later call does not change a request already under way.
	 */
	public String api;
	
	public DownloadManager(){
	}
	
	public void getIssuesList(){
		api = "&method=publication.list&output=json&sort-by=date";
		final String url = DataManager.sharedManager().host + DataManager.sharedManager().key + api;
		Log.d("npaper", ""+url);
		Thread parsingThread = new Thread(){
			@Override
			public void run(){
				JSONObject json = JSONfunctions.getJSONfromURL(url);
				ArrayList<Issue> issues = new ArrayList<Issue>();
				
				try{
					// getString throws on any missing key, so one incomplete entry sends the whole
					// parse to the catch block and the stored list stays as it was.
					JSONArray data = json.getJSONObject("npaper").getJSONArray("data");
					for (int i=0; i<data.length(); i++){
						JSONObject entry = data.getJSONObject(i);
						
						Issue anIssue = new Issue();
						anIssue.issue_id = entry.getString("id");
						anIssue.name = entry.getString("name");
						anIssue.number_pages = entry.getString("pages");
						anIssue.data_added = entry.getString("date-added");
						anIssue.data_modified = entry.getString("date-modified");
						anIssue.url = entry.getString("npaper-url");
						anIssue.pub_date = entry.getString("pub-date");
						anIssue.htm_version = entry.getString("npaper-html-version");
						anIssue.thumb = entry.getString("thumb");
						anIssue.bigthumb = entry.getString("edit");
						issues.add(anIssue);
					}
					
					// The stored list is replaced only once the new one has been read whole.
					try{
						Issue.deleteAll(Issue.class);
						// Removing the table's sqlite_sequence row restarts its autoincrement
						// counter, so saved rows get ids from 1 again; errors here are ignored and
						// the save still runs.
						Issue.executeQuery("DELETE FROM sqlite_sequence WHERE name='"+Issue.getTableName(Issue.class)+"';");
					}
					catch(Exception wow){
						
					}
					Issue.saveInTx(issues);
					issues.clear();
					DataManager.sharedManager().responseHandler.sendEmptyMessage(0);
					
				}
				catch (JSONException e){
					
					e.printStackTrace();
					// The same empty message 0 goes out after a failed parse, so the receiver
					// learns only that the request finished.
					DataManager.sharedManager().responseHandler.sendEmptyMessage(0);
				}
				
			}
		};
		parsingThread.start();
	}
	
	public void getArticleDetails(final String article_id, final Object target){
		api = "&method=article.get&output=json&content-id="+article_id;
		final String url = DataManager.sharedManager().host + DataManager.sharedManager().key + api;
		Thread parsingThread = new Thread(){
			@Override
			public void run(){
				JSONObject json = JSONfunctions.getJSONfromURL(url);
				
				try{
					JSONObject data = json.getJSONObject("npaper").getJSONObject("data");
					Article thisArticle = new Article(article_id);
					
					thisArticle.content_html = data.getString("content-html");
					thisArticle.title = data.getString("title");
					thisArticle.npaper_url = data.optString("npaper-url");
					thisArticle.thumb = data.optString("thumb");

					// articleComplete runs on this worker thread, not the UI thread; with a null
					// target the article is parsed but delivered nowhere.
					if (target != null){
						MyArticleView myArticle = (MyArticleView) target;
						myArticle.articleComplete(thisArticle);
					}
					
				}
				catch (JSONException e){
					
					e.printStackTrace();
				}
				
			}
		};
		parsingThread.start();
	}
}
