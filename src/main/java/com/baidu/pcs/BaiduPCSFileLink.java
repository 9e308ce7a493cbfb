/*
 * Creates and cancels shared links for a file path through the PCS "share" REST command. Both
 * methods put method, access_token and path into the query string with buildParams and send a GET
 * through the inherited sendHttpRequest. createFileLink reads the JSON body itself, while
 * deleteFileLink hands the raw response to the inherited parseSimplefiedResponse. A null or empty
 * path returns a default response without making any request.
 */
package com.baidu.pcs;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BaiduPCSFileLink extends BaiduPCSActionBase {

	private static final String Command_Share = "share";
	
	private static final String Value_Method_Create = "create";
	
	private static final String Value_Method_Cancel = "cancel";
	
	
	/**
	 * links stays null unless the server reports errorCode 0 and a non-empty "list". Only the
	 * first list element is used, URL-decoded with Encoding_UTF8. Parse, IO and JSON failures do
	 * not throw: status.message holds the exception text instead.
	 */
	public BaiduPCSActionInfo.PCSFileLinkResponse createFileLink(String file){
		BaiduPCSActionInfo.PCSFileLinkResponse ret = new BaiduPCSActionInfo.PCSFileLinkResponse();
		if(file == null || file.length() == 0)
			return ret;
		List<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair("method", Value_Method_Create));
		
		args.add(new BasicNameValuePair("access_token", this.getAccessToken()));
		
		args.add(new BasicNameValuePair("path", file));
		String strURL = "https://pcs.baidu.com/rest/2.0/pcs/" + Command_Share + "?";
		String strArgs = buildParams(args);
		strURL += strArgs;
		HttpGet httpget = new HttpGet(strURL);
		
		PCSRawHTTPResponse response = sendHttpRequest(httpget);
		if(response == null)
			return ret;
		
		// This message survives when no HTTP response or an empty body came back; once the JSON
		// is parsed, the whole status object is replaced below.
		ret.status.message = response.message;
		if(response.response == null)
			return ret;
		
		String s = null;
		try {
			s = EntityUtils.toString(response.response.getEntity());
			if(s == null || s.length() == 0)
				return ret;
			
			JSONObject jObject = new JSONObject(s);
			if(jObject == null)
				return ret;
			
			// The error code is checked before "list" is read, so a failed call returns with links
			// still null.
			ret.status = parseSimplefiedResponse(jObject);
			
			if(ret.status.errorCode == 0 && jObject.has("list")){
				
				JSONArray jArray = jObject.getJSONArray("list");
				if(jArray == null || jArray.length() <= 0)
					return ret;
				if(ret.links == null)
					ret.links = new ArrayList<String>();
				
				String quota = jArray.getString(0);
				ret.links.add(URLDecoder.decode(quota, Encoding_UTF8));
			}
			
			
		} catch (ParseException e) {
			ret.status.message = e.getMessage();
		} catch (IOException e) {
			ret.status.message = e.getMessage();
			
		} catch (JSONException e) {
			ret.status.message = e.getMessage();
		}
		
		return ret;
		
	}
	
	
	/**
	 * Only a status comes back from this call, with no link data. A null response from
	 * sendHttpRequest leaves the default response.
	 */
	public BaiduPCSActionInfo.PCSSimplefiedResponse deleteFileLink(String file){
		BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
		if(file == null || file.length() == 0)
			return ret;
		List<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair("method", Value_Method_Cancel));
		
		args.add(new BasicNameValuePair("access_token", this.getAccessToken()));
		args.add(new BasicNameValuePair("path", file));
		
		String strURL = "https://pcs.baidu.com/rest/2.0/pcs/" + Command_Share + "?";
		String strArgs = buildParams(args);
		strURL += strArgs;
		HttpGet httpget = new HttpGet(strURL);
		
		PCSRawHTTPResponse response = sendHttpRequest(httpget);
		if(response != null){
			
			ret = this.parseSimplefiedResponse(response.response);
			if(response.response == null)
				ret.message = response.message;
		}
		
		return ret;
		
	}
	
	
}
