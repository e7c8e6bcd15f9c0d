/*
 * Sends form-encoded or multipart POST requests to the URL given to setURL and keeps the outcome
 * in instance fields that the getters read back. Callers therefore call setURL, then one of
 * execute, executeXml or Multipartexecute, then getRequestResult and getResponse or
 * getXmlPullParser. Each call builds a new DefaultHttpClient with two-minute connect and socket
 * timeouts and posts once. A 200 reply stores the body: as a string in execute, or as an
 * XmlPullParser over the open response stream in the other two. Any other outcome stores the
 * status code, or a negative code after a 500 ms pause, and earlier field values stay until a
 * later call overwrites them.
 */
package com.lorlalor.ti.module.androidskincheck.webapi;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import com.lorlalor.ti.module.androidskincheck.common.CommonFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpRequest{
	
	private static final String TAG = "HttpRequest";
	
	/**
	 * Target of every request, read when a request method runs, so setURL must come first.
	 */
	String URL = null;
	
	/**
	 * A 200 reply sets it back to 200; failure paths write the HTTP status on a non-200 reply, or
	 * -1 to -4 on exceptions.
	 */
	int requestResult = HttpStatus.SC_OK;
	
	/**
	 * Set only by execute on a 200 reply; failures and the other two methods leave the previous
	 * body in place, starting from the empty string.
	 */
	String strResponse = "";
	
	/**
	 * Set by executeXml and Multipartexecute on a 200 reply; it stays null until then and keeps
	 * the last successful parser after later failures.
	 */
	XmlPullParser xmlPullParser = null;
	
	final int CONNECT_TRY_COUNT = 3;	//リクエスト送信失敗時リトライ回数
	
	/**
	 * In milliseconds and applied to both connection setup and socket reads: 120000 ms is two
	 * minutes each.
	 */
	final int TIME_OUT = 120000;			//通信タイムアウト(msec)
	
	/**
	 * Pause on the calling thread before a failed call returns.
	 */
	final int INTERVAL_TIME = 500;		//リトライ待ち時間(msec)
	
	/******************************************************************************
	*　　　機能：URLを設定する
	*　引数１　：[in] url		--	サービスのURL
	*　戻り値  ：無し
	*******************************************************************************/
	public void setURL(String url)
	{
		URL = url;
	}
	
	/******************************************************************************
	*　　　機能：リクエストの実行結果を取得する
	*　引数１　：無し
	*　戻り値  ：　リクエストの実行結果
	*******************************************************************************/
	public int getRequestResult()
	{
		return requestResult;
	}
	
	/******************************************************************************
	*　　　機能：レスポンスの結果を返す（String）
	*　引数１　：無し
	*　戻り値	：　レスポンスのString
	*******************************************************************************/
	public String getResponse()
	{
		return strResponse;
	}
	
	/******************************************************************************
	*　　　機能：レスポンスの結果を返す（XMLPullParser）
	*　引数１　：無し
	*　戻り値	：　XmlPullParser
	*******************************************************************************/
	public XmlPullParser getXmlPullParser()
	{
		return xmlPullParser;
	}
	
	/******************************************************************************
	*　　　機能：パラメータでHttpRequestを実行する（レスポンスの結果をStringで返す）
	*　引数１　：[in] params		--　パラメータを保持するリスト
	*　戻り値  ：　リクエストの実行結果
	*******************************************************************************/
	public int execute(List<NameValuePair> params)
	{
		// Create a new HttpClient and Post Header
        HttpClient objHttp = new DefaultHttpClient();
        
        String strUser = "YOUR_USERNAME";
        String strPass = "YOUR_PASSWORD";
        // The credentials provider offers these only when the server answers with an
        // authentication challenge.
        Credentials creds = new UsernamePasswordCredentials(strUser,strPass);
        // Offered only to the API's own host and port, not to a host that a reply sends the request on to.
        URI uri = URI.create(URL);
        ((AbstractHttpClient) objHttp).getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort()), creds);
        
        // タイムアウトを設定
        HttpParams httpParams = objHttp.getParams();
        // Both timeouts go on this client's own params, since a new client is built for each call.
        HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
        
        // URI.create runs outside the try, so a null or malformed URL throws out of execute
        // instead of yielding a negative code.
        HttpPost httppost = new HttpPost(uri);
 
        try {
        	// Encodes params as application/x-www-form-urlencoded in UTF-8; an encoding failure
        	// lands in the IOException handler below.
        	httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse response = objHttp.execute(httppost);
            
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)		//成功
            {
            	// Reset to 200 so that a success after an earlier failure reports correctly.
            	requestResult = HttpStatus.SC_OK;
            	// 文字列に変換
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                response.getEntity().writeTo(stream);
                // ByteArrayOutputStream.toString decodes with the platform default charset, not
                // the charset the response declares.
                strResponse = stream.toString();
                
                CommonFunction.MyLog.d(TAG,"strResponse:" + strResponse);
            }
            else		//失敗
            {
            	// For example, a 404 reply stores 404 and leaves strResponse at its previous
            	// value.
            	requestResult =  response.getStatusLine().getStatusCode(); //失敗ステータスコード
            }
            
            
        } catch (IOException e) {
        	// ClientProtocolException is an IOException, so in this method every transport failure
        	// maps to -2.
        	e.printStackTrace();
        	// Aborting releases the failed request's connection before the pause.
        	httppost.abort();
        	
        	requestResult = -2; //接続エラー(SocketTimeoutException)発生
        	
        	try {
				// Waits 500 ms before returning -2; an interrupt is printed and ends the wait
				// early.
				Thread.sleep(INTERVAL_TIME);
			} catch (InterruptedException ex) {
				System.out.println(ex);
			}
        }
        
		return requestResult;
	}
	
	/******************************************************************************
	*　　　機能：パラメータでHttpRequestを実行する（レスポンスの結果をXmlPullParserで返す）
	*　引数１　：[in] params		--　パラメータを保持するリスト
	*　戻り値  ：　リクエストの実行結果
	*******************************************************************************/
	public int executeXml(List<NameValuePair> params)
	{
		// Create a new HttpClient and Post Header
		HttpClient objHttp = new DefaultHttpClient();
        
		String strUser = "";
		if (strUser.length() > 0)
		{
			
			String[] sPassword = strUser.replace("@","").split(":");
			String BasicUser = sPassword[0];
			String BasicPass = sPassword[1];
			
			Credentials creds = new UsernamePasswordCredentials(BasicUser,BasicPass);
			((AbstractHttpClient) objHttp).getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
		}
          
  
        // タイムアウトを設定
        HttpParams httpParams = objHttp.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
        
        HttpPost httppost = null;
        
        try {
        	// Built inside the try, so a bad URL reaches the catch-all at the end; in that case
        	// requestResult keeps the value the previous call left.
        	httppost = new HttpPost(URL);
        	
        	httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        	
        	HttpResponse response = objHttp.execute(httppost);
            
        	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)		//成功
        	{	
        		requestResult = HttpStatus.SC_OK;
                // A new parser for each success; the body is read only as the caller advances the
                // parser from getXmlPullParser, not here.
                xmlPullParser = Xml.newPullParser();
            	
            	InputStream content = response.getEntity().getContent();
            	// setInput can throw XmlPullParserException, which maps to -3 below.
            	xmlPullParser.setInput(content,"UTF-8");
           	}
        	else		//失敗
        	{
        		requestResult =  response.getStatusLine().getStatusCode(); //失敗ステータスコード
        	}
        	
        } catch (ClientProtocolException e) {
        	// ClientProtocolException
        	e.printStackTrace();
        	// Protocol errors map to -4 here, unlike -1 in Multipartexecute and -2 in execute.
        	requestResult = -4; //接続エラー発生
        	
        	try {
                Thread.sleep(INTERVAL_TIME);
        	} catch (InterruptedException ex) {
                e.printStackTrace();
        	}	
        	
        } catch (XmlPullParserException e) {
        	e.printStackTrace();
        	requestResult = -3; //接続エラー発生
        	
        	try {
                Thread.sleep(INTERVAL_TIME);
        	} catch (InterruptedException ex) {
                System.out.println(ex);
        	}	
        } catch (IOException e) {
        	e.printStackTrace();
        	// httppost is assigned before any call that can throw IOException, so it is non-null
        	// here.
        	httppost.abort();
        	requestResult = -2; //接続エラー(SocketTimeoutException)発生
        	
        	try {
                Thread.sleep(INTERVAL_TIME);
            } catch (InterruptedException ex) {
                System.out.println(ex);
            }
        }
        catch(Exception e)
        {
        	// Any other exception is only printed, with no pause, and requestResult keeps its
        	// value from the previous call.
        	e.printStackTrace();
        }

        return requestResult;
	}

	/******************************************************************************
	 *　　　機能：パラメータ(ファイルは除く)/ファイル1つ分のパスを引数でHttpClientの実行
	 *　引数１　：[in] params		--　ファイル以外のパラメータを保持するリスト
	 *　引数２　：[in] fileparams	--　ファイル1つ分のパス(1つのみ)を保持するリスト
	 *　戻り値  ：　リクエストの実行結果
	 *******************************************************************************/
	public int Multipartexecute(
		List<NameValuePair> params,
		List<NameValuePair> fileparams)
	{
		// Create a new HttpClient and Post Header
        HttpClient objHttp = new DefaultHttpClient();
        
        String strUser = "";
		if (strUser.length() > 0)
		{
			
			String[] sPassword = strUser.replace("@","").split(":");
			String BasicUser = sPassword[0];
			String BasicPass = sPassword[1];
			
			Credentials creds = new UsernamePasswordCredentials(BasicUser,BasicPass);
			((AbstractHttpClient) objHttp).getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
		}
          
        // タイムアウトを設定
        HttpParams httpParams = objHttp.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
        
        HttpPost httppost = null;
        
    	try {
    		httppost = new HttpPost(URL);

        	// Parts are added in order: text params first, then one file part for each fileparams
        	// entry; the loop accepts any number of entries.
        	MultipartEntity entity = new MultipartEntity();
        	// 文字のみ送る
        	for (NameValuePair param: params)
        	{
        		// Each value goes as a UTF-8 text part under its parameter name.
        		StringBody strbody = new StringBody(param.getValue(), Charset.forName("UTF-8"));
        		entity.addPart(param.getName(), strbody);
        	}

        	// ファイルを送る場合
        	FileBody filebody;
        	
        	for (NameValuePair fileparam: fileparams)
        	{
        		// The value is a local file path, and the entry's name becomes the part's field
        		// name.
        		File upfile = new File(fileparam.getValue());
        		String mimeType = ""; 
        		
        		// The MIME type comes from the extension when Android's map knows it; otherwise
        		// the substring checks below pick one.
        		String extension = MimeTypeMap.getFileExtensionFromUrl(fileparam.getValue());
        		// When extension is null, mimeType stays the empty string and FileBody receives
        		// that.
        		if(extension != null){
        		    MimeTypeMap mime = MimeTypeMap.getSingleton();
        		    mimeType = mime.getMimeTypeFromExtension(extension);
        		
        		    CommonFunction.MyLog.d(TAG,"extension:" + extension + " mimeType:" + mimeType);
        		
        			if(mimeType == null){
        			    String filepath = fileparam.getValue();
        			    
        				// The checks look for the substring anywhere in the path, in order jpeg,
        				// png, gif. For example, /img/a.gif.png matches no jpeg form, then matches
        				// .png and gets image/png; a path matching none falls back to image/png.
        				if (filepath.indexOf(".jpg") != -1 || filepath.indexOf(".jpeg") != -1 || filepath.indexOf(".JPG") != -1 || filepath.indexOf(".JPEG") != -1)
        			    {
        			        mimeType = "image/jpeg";
        			    }
        			    else if (filepath.indexOf(".png") != -1 || filepath.indexOf(".PNG") != -1)
        			    {
        			        mimeType = "image/png";
        			    }
        			    else if (filepath.indexOf(".gif") != -1 || filepath.indexOf(".GIF") != -1)
        			    {
        			        mimeType = "image/gif";
        			    }
        			    else
        			    {
        			        mimeType = "image/png";
        			    }
        			
        				CommonFunction.MyLog.d(TAG,"mimeType(Re):" + mimeType);
        			}
        		}
            	
            	// FileBody opens the file only when the entity is written during execute, so a
            	// missing file surfaces there as an IOException and gives -2.
            	filebody = new FileBody(upfile, mimeType);
            	entity.addPart(fileparam.getName(), filebody);
            	
        	}
        	
            httppost.setEntity(entity);
            
            CommonFunction.MyLog.d(TAG,"httppost.getURI():" + httppost.getURI());
            
            HttpResponse response = objHttp.execute(httppost);
            
        	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)		//成功
        	{	
        		requestResult = HttpStatus.SC_OK;
                xmlPullParser = Xml.newPullParser();
            	
            	InputStream content = response.getEntity().getContent();
            	xmlPullParser.setInput(content,"UTF-8");
           	}
        	else		//失敗
        	{
        		requestResult =  response.getStatusLine().getStatusCode(); //失敗ステータスコード
        	}
        	
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        	httppost.abort();
        	// Protocol errors map to -1 here, unlike -4 in executeXml.
        	requestResult = -1; //接続エラー発生
        	
        	try {
                Thread.sleep(INTERVAL_TIME);
            } catch (InterruptedException ex) {
                System.out.println(ex);
           }	
        	
        } catch (XmlPullParserException e) {
        	e.printStackTrace();
        	requestResult = -3; //接続エラー発生
        	
        	try {
                Thread.sleep(INTERVAL_TIME);
           } catch (InterruptedException ex) {
                System.out.println(ex);
           }	
        } catch (IOException e) {
        	e.printStackTrace();
        	httppost.abort();
        	requestResult = -2; //接続エラー(SocketTimeoutException)発生
        	
        	try {
                Thread.sleep(INTERVAL_TIME);
            } catch (InterruptedException ex) {
                System.out.println(ex);
            }
        }
        catch(Exception e)
        {
        	// As in executeXml, other exceptions are only printed, and requestResult is left
        	// unchanged.
        	e.printStackTrace();
        }

        return requestResult;
	}
	
}
