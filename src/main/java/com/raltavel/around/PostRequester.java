/*
 * Sends HTTP requests to a server on background threads and hands each reply to a PostResponder on
 * the main thread. A static base address is set once with setupBaseURL. Each constructor then
 * fixes a target url, one payload (form pairs, a JSON object, a JSON array or a raw string) and a
 * callback with its tag. Each send method starts one private AsyncTask that builds a GET, a form
 * POST or a JSON POST, reads the reply and turns it into a JSONObject or a String, recording any
 * failure in the instance's errorMsg field. onPostExecute then passes the tag, the result and
 * errorMsg to the handlePostResponse overload that matches the task's result type, and the send
 * method must match the constructor because each task reads only one payload field.
 */
package com.raltavel.around;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.raltavel.managers.UserManager;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance holds one url, one payload and one callback, and can start any number of sends.
 * Every send runs on the shared THREAD_POOL_EXECUTOR, so sends run in parallel instead of queuing
 * behind other AsyncTasks, and each one reports back through its own onPostExecute.
 */
public class PostRequester {
    /**
     * Tasks whose result type is JSONObject call the first overload and the rest call the String
     * one. A non-null errorMsg marks a failure; the result is then null, empty or partial,
     * depending on the task.
     */
    public interface PostResponder {
        public void handlePostResponse(String responseTag, JSONObject response, String errorMsg);
        public void handlePostResponse(String responseTag, String response, String errorMsg);

    }

    Bitmap bmp = null;
    /**
     * Shared by all instances. Constructors read it only while they run, so it has to be set
     * before any PostRequester is built.
     */
    private static String baseURL;

    /**
     * May stay null; every onPostExecute checks it and drops the result when it is null.
     */
    private PostResponder responderCallback;
    /**
     * Only one payload field is filled, depending on the constructor. dictToSend is read by
     * sendAsyncPOST, sendAsyncGET and sendAsyncGETOccupancyPlus, jsonArrayToSend by
     * sendAsyncPostWithJSONList and stringToSend by sendAsyncString. jsonToSend is read by every
     * other send method except AsyncGET.
     */
    private ArrayList<NameValuePair> dictToSend;
    private JSONObject jsonToSend;
    private JSONArray jsonArrayToSend;
    /**
     * The JSON-body tasks append a trailing slash to this field in place, so after the first such
     * send it stays slashed for later sends from this instance.
     */
    private String url;
    private static boolean isInDebugMode;
    private String responseTag;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute, which
     * AsyncTask runs only after doInBackground returns. It is one field per instance, shared by
     * every task started from it.
     */
    private String errorMsg;
    private static final String LOG_TAG = "PostRequester";

    private String stringToSend;

    /**
     * Form-pair payload for sendAsyncPOST or sendAsyncGET. If setupBaseURL was never called, every
     * field stays null, even when useBaseURL is false. Later sends then throw inside
     * doInBackground, and with no callback set nothing is reported.
     */
    public PostRequester(String newUrl, ArrayList<NameValuePair> dToSend, boolean useBaseURL, PostResponder rCallback, String rTag){
        if (baseURL==null) {
            Log.e(LOG_TAG, "Must init class with PostRequester.setupBaseURL");
        } else {

            // Plain concatenation with no separator. A baseURL of "api/" and a newUrl of "login"
            // give "api/login", while "api" and "login" give "apilogin".
            if (useBaseURL) url = baseURL+newUrl;
            else url=newUrl;


            dictToSend = dToSend;
            responderCallback = rCallback;
            responseTag = rTag;
        }
    }
    /**
     * Raw string payload for sendAsyncString, which posts it as the request body unchanged.
     */
    public PostRequester(String newUrl, String stringValue, boolean useBaseURL, PostResponder rCallback, String rTag){
        if (baseURL==null) {
            Log.e(LOG_TAG, "Must init class with PostRequester.setupBaseURL");
        } else {
            if (useBaseURL) url = baseURL+newUrl;
            else url=newUrl;
            stringToSend = stringValue;
            responderCallback = rCallback;
            responseTag = rTag;
        }
    }
    /**
     * Array payload for sendAsyncPostWithJSONList, which sends only the array's first element.
     */
    public PostRequester(String newUrl, JSONArray jarrSend, boolean useBaseURL, PostResponder rCallback, String rTag){
        if (baseURL==null) {
            Log.e(LOG_TAG, "Must init class with PostRequester.setupBaseURL");
        } else {
            if (useBaseURL) url = baseURL+newUrl;
            else url=newUrl;
            jsonArrayToSend = jarrSend;
            responderCallback = rCallback;
            responseTag = rTag;
        }
    }

    /**
     * Leaves the form list empty rather than null. sendAsyncPOST then posts an empty form, and
     * sendAsyncGET requests url with no query string.
     */
    public PostRequester(String newUrl, boolean useBaseURL,PostResponder rCallback, String rTag){
        if (baseURL==null) {
            Log.e(LOG_TAG, "Must init class with PostRequester.setupBaseURL");
        } else {
            if (useBaseURL) url = baseURL+newUrl;
            else url=newUrl;

            dictToSend = new ArrayList<NameValuePair>(0);
            responderCallback = rCallback;
            responseTag = rTag;
        }
    }

    /**
     * JSON object payload read by most send methods, each of which posts it as an application/json
     * body.
     */
    public PostRequester(String newUrl, JSONObject jToSend, boolean useBaseURL, PostResponder rCallback, String rTag){
        if (baseURL==null) {
            Log.e(LOG_TAG, "Must init class with PostRequester.setupBaseURL");
        } else {

            if (useBaseURL) url = baseURL+newUrl;
            else url=newUrl;



            jsonToSend = jToSend;
            responderCallback = rCallback;
            responseTag = rTag;
        }
    }

    /**
     * Affects only instances built afterward, because each constructor combines it into url at
     * construction time.
     */
    public static void setupBaseURL(String baseURL, boolean isInDebugMode){
        PostRequester.baseURL = baseURL;
        PostRequester.isInDebugMode = isInDebugMode;
    }

    @SuppressLint("NewApi")
	public void sendAsyncPOST()
    {
        // Must be started from the main thread, as AsyncTask requires. The task reads only
        // params[0]; the two trailing nulls fill the varargs and are never read.
        POSTAsync obj = new POSTAsync();
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dictToSend, null, null);
    }

    @SuppressLint("NewApi")
	public void sendAsyncPOSTwithJSON()
    {
        POSTAsyncwithJSON obj = new POSTAsyncwithJSON();
        // Sends jsonToSend as a JSON body and reports a String; POSTAsyncwithJSON also screens the
        // reply for HTML error pages.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }

    @SuppressLint("NewApi")
	public void sendAsyncPOSTgetUser()
    {
        POSTAsyncGetUser obj = new POSTAsyncGetUser();
        // Needs the JSONObject constructor. The task reads a status code from the reply and, on
        // success, stores the returned user.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }


    @SuppressLint("NewApi")
	public void sendAsyncGET()
    {
        POSTAsyncGET obj = new POSTAsyncGET();
        // Sends the form pairs as a query string instead of a request body.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dictToSend, null, null);
    }

    public void sendAsyncGETOccupancyPlus()
    {
        POSTAsyncGETOccupancyPlus obj = new POSTAsyncGETOccupancyPlus();
        // The task requests url as it stands, without a query string, and returns the reply body
        // as text.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dictToSend, null, null);
    }

    @SuppressLint("NewApi")
	public void sendAsyncPostWithJSONList()
    {
        POSTAsyncwithJSONObjectList obj = new POSTAsyncwithJSONObjectList();
        // Needs the JSONArray constructor; this path uses jsonArrayToSend only.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonArrayToSend, null, null);
    }

    public void sendAsyncString()
    {
        POSTAsyncwithString obj = new POSTAsyncwithString();
        // Needs the String constructor. On failure the callback receives an empty string rather
        // than null.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stringToSend, null, null);
    }

    public void sendAsyncPOSTsaveComment()
    {
        POSTAsyncSaveComment obj = new POSTAsyncSaveComment();
        // The reply must be a JSON object; it is parsed and re-serialized before it reaches the
        // String callback.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }

    public void sendAsyncPOSTsetOccupancy()
    {
        POSTAsyncSetOccupancy obj = new POSTAsyncSetOccupancy();
        // Returns the reply body unparsed, whatever its HTTP status.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);

    }

    public void sendAsyncPOSTsetRating()
    {
        POSTAsyncSendRating obj = new POSTAsyncSendRating();
        // Same raw-body handling as sendAsyncPOSTsetOccupancy, with the rating data in jsonToSend.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }

    public void sendAsyncPOSTsetCrawler()
    {
        POSTAsyncSetCrawler obj = new POSTAsyncSetCrawler();
        // Also returns the raw reply body with no status or content check.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);

    }

    public void sendAsyncPOSTgetFeed()
    {
        POSTAsynGetFeed obj = new POSTAsynGetFeed();
        // Raw-body handling again, without logging the request parameters.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }

    public void sendAsyncPOSTgetEvents()
    {
        POSTAsyncEvents obj = new POSTAsyncEvents();
        // Reports the parsed JSONObject only when its "response" field is ok or off-the-grid.
        // Otherwise the callback gets an empty object and an error message.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }


    public void AsyncGET()
    {
        AsyncGet obj = new AsyncGet();
        // Passes three nulls because the task takes Void parameters; it GETs url and returns the
        // body text.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    public void AsyncPOSTgetMedia()
    {
        AsyncGetMedia obj = new AsyncGetMedia();
        // Works like sendAsyncPOSTgetEvents, but only a response of ok is accepted.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }


    public void AsyncPOSTsetUserArea()
    {
        POSTAsyncSetUserArea obj = new POSTAsyncSetUserArea();
        // Returns the raw reply body to the String callback.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }

    public void AsyncPOSTsendLikeComment()
    {
        POSTAsyncSendLikeComment obj = new POSTAsyncSendLikeComment();
        // Returns the raw reply body to the String callback, with no parsing.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }


    public void AsyncPOSTGetComments()
    {
        POSTAsyncGetComments obj = new POSTAsyncGetComments();
        // The comments arrive as unparsed text, so the caller does its own JSON parsing.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }


    public void AsyncPOSTGetUsername()
    {
        POSTAsyncGetUsername obj = new POSTAsyncGetUsername();
        // Parses the reply into a JSONObject without checking any field. A non-object reply gives
        // null, with the parse error in errorMsg.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }

    public void AsyncPOSTGetValidActions()
    {
        POSTAsyncGetValidActions obj = new POSTAsyncGetValidActions();
        // Same handling as AsyncPOSTGetUsername: parsed into a JSONObject, no field checks.
        obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonToSend, null, null);
    }


    /**
     * Posts the pairs as an application/x-www-form-urlencoded body and normalizes the reply into a
     * JSONObject.
     */
    private class POSTAsync extends AsyncTask<ArrayList<NameValuePair>, Void, JSONObject> {




        @Override
        protected JSONObject doInBackground(ArrayList<NameValuePair>... params) {

            try {
            	// Cleared first so that a success does not carry over the message of an earlier
            	// failed send from this instance.
            	errorMsg=null;
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost =new HttpPost(url);
                
        		// The pairs are encoded as a=1&b=2 style text. A null list throws here and ends in
        		// the catch below.
        		httppost.setEntity(new UrlEncodedFormEntity(params[0]));
                Log.i(LOG_TAG, "Params: "+params[0].toString());

                ResponseHandler <String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws HttpResponseException for a status of 300 or above.
                // Error pages therefore never reach the parser; the catch turns them into a null
                // result.
                String responseBody = httpclient.execute(httppost, responseHandler);
                
                Log.i(LOG_TAG, "Response: "+responseBody);

                // A top-level array is wrapped under the "array" key
                JSONObject jObject = new JSONObject();
                // nextValue reads only the first JSON value. For example, "[1,2]" becomes
                // {"array":[1,2]}, a bare string or number leaves jObject empty, and an empty body
                // throws and gives null.
                Object json = new JSONTokener(responseBody).nextValue();
                if (json instanceof JSONArray)
                    jObject.put("array", (JSONArray) json);
                else if (json instanceof JSONObject)
                    jObject = (JSONObject)json;
                return jObject;

            } catch(Exception e) {
                // Any failure, whether network, HTTP status or parse, gives a null result with the
                // exception text as errorMsg.
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
        	// onPostExecute runs on the main thread, so the callback may update views directly.
        	if(responderCallback != null)
        		responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }




    /**
     * GET counterpart of POSTAsync, using the same reply normalization and error handling.
     */
    private class POSTAsyncGET extends AsyncTask<ArrayList<NameValuePair>, Void, JSONObject> {


        @Override
        protected JSONObject doInBackground(ArrayList<NameValuePair>... params) {

            try {
                errorMsg=null;
                HttpClient httpclient = new DefaultHttpClient();
                // For example, the pairs a=1 and b=2 give url?a=1&b=2. An empty list leaves url
                // unchanged, and a null list throws and yields null.
                HttpGet httpget=new HttpGet(params[0].isEmpty() ? url : url + "?" + URLEncodedUtils.format(params[0], "UTF-8"));
                Log.i(LOG_TAG, "Params: "+params[0].toString());

                ResponseHandler <String> responseHandler = new BasicResponseHandler();
                String responseBody = httpclient.execute(httpget, responseHandler);



                Log.i(LOG_TAG, "Response: " + responseBody);

                // A top-level array is wrapped under the "array" key
                JSONObject jObject = new JSONObject();
                Object json = new JSONTokener(responseBody).nextValue();
                if (json instanceof JSONArray)
                    jObject.put("array", (JSONArray) json);
                else if (json instanceof JSONObject)
                    jObject = (JSONObject)json;
                return jObject;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

    /**
     * Fetches url with a plain GET and returns the body text without parsing it.
     */
    private class POSTAsyncGETOccupancyPlus extends AsyncTask<ArrayList<NameValuePair>, Void, String> {


        @Override
        protected String doInBackground(ArrayList<NameValuePair>... params) {

            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget=new HttpGet(url);

                ResponseHandler <String> responseHandler = new BasicResponseHandler();
                // A status of 300 or above throws here, so the result is null rather than the
                // error body.
                String responseBody = httpclient.execute(httpget, responseHandler);

                Log.i("Refresh", "At PostRequester, getOccupancyPlus");

                return responseBody;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }



    /**
     * Posts a JSON object and classifies the reply, treating an HTML page as a server error.
     */
    private class POSTAsyncwithJSON extends AsyncTask<JSONObject, Void, String> {




        @Override
        protected String doInBackground(JSONObject... output) {

            try {

                String retorno = "";
                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                // Adds a trailing slash when it is missing and stores it back in url. For example,
                // "api/user" becomes "api/user/", while "api/user/" stays as it is; an empty url
                // throws here.
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);


                // Encoding to UTF-8 bytes and decoding them again returns the same text for
                // well-formed strings. StringEntity then encodes the body as UTF-8.
                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);
                Log.i(LOG_TAG, "Params: "+localjson.toString());
                // Unlike the BasicResponseHandler tasks, this accepts any HTTP status and reads
                // its body, which lets preParseJson inspect HTML error pages.
                HttpResponse response = httpclient.execute(httppost);

                Log.i(LOG_TAG, "Response: "+response);
                HttpEntity entity = response.getEntity();
                // Reads the whole body as text. A response with no entity throws and leads to the
                // catch.
                String json= EntityUtils.toString(entity);
                int estado = preParseJson(json);
                switch (estado){
                    // A duplicate-entry page counts as success: errorMsg stays null, the raw HTML
                    // becomes the result, and MyApp.globaError is set as the only marker.
                    case 1:
                        retorno = json;
                        errorMsg=null;
                        MyApp.globaError ="Duplicate";
                        break;
                    // Round-trips the reply through JSONObject. A reply that is not a JSON object
                    // throws and ends as null; a valid one is passed on re-serialized.
                    case 2:
                        errorMsg=null;
                        JSONObject jsonResult = new JSONObject(json);
                        retorno = jsonResult.toString();
                        break;
                    // retorno stays the empty string, so the callback gets "" together with this
                    // message.
                    case 3:
                        errorMsg="Error logging in";
                        break;
                }
                return retorno;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
        // 1: HTML error page about a duplicate or non-serializable entry, 2: plain response, 3: other HTML error page
        protected int preParseJson(String js) {
            // The default of 2 covers every reply without DOCTYPE. For example, a page with
            // DOCTYPE and "Duplicate entry" gives 1, and "uplicate" matches both capitalizations.
            // A DOCTYPE page with neither phrase gives 3.
            int retorno = 2;

            if(js.contains("DOCTYPE")) {
                if (js.contains("is not JSON serializable") || js.contains("uplicate entry"))
                    retorno = 1;
                else
                    retorno = 3;
            }

            return retorno;
        }
    }
    /**
     * Posts only the first element of the array, wrapped in a one-element JSON array.
     */
    private class POSTAsyncwithJSONObjectList extends AsyncTask<JSONArray, Void, String> {




        @Override
        protected String doInBackground(JSONArray... output) {

            try {

                String retorno = "";
                errorMsg=null;
                // Nests the whole input array as a single element. It is used only in the log line
                // below, so the log shows [[...]] rather than the body sent.
                JSONArray localjsonArray = new JSONArray();
                localjsonArray.put(output[0]);
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);

                // get(0) throws on an empty array, and the element must parse as a JSON object.
                // For example, the input [{"a":1},{"b":2}] sends [{"a":1}].
                JSONObject o = new JSONObject(output[0].get(0).toString());

                String aux = new String(("["+o.toString()+"]").getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);
                Log.i(LOG_TAG, "Params: "+localjsonArray.toString());
                HttpResponse response = httpclient.execute(httppost);

                Log.i(LOG_TAG, "Response: "+response);
                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);
                errorMsg=null;
                // The reply must itself be a JSON object; an array or an HTML page throws and
                // yields null.
                JSONObject jsonResult = new JSONObject(json);
                retorno = jsonResult.toString();


                return retorno;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

    /**
     * Posts a caller-built string as a JSON body and expects a JSON object back.
     */
    private class POSTAsyncwithString extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... output) {

            try {

                String retorno = "";
                errorMsg=null;
                // A null string throws in getBytes below, and the catch then returns an empty
                // string.
                String stringEnvio = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);

                String aux = new String(stringEnvio.getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);
                Log.i(LOG_TAG, "Params: "+stringEnvio);
                Log.d("Refresh","At PostRequester.POSTAsyncwithString");
                Log.d("Parameters", "At PostRequester.POSTAsyncwithString");
                HttpResponse response = httpclient.execute(httppost);

                Log.i(LOG_TAG, "Response: "+response);
                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);
                errorMsg=null;
                JSONObject jsonResult = new JSONObject(json);
                retorno = jsonResult.toString();


                return retorno;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                // Returns an empty string rather than null on failure, so callers must test
                // errorMsg rather than the result.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }


    /**
     * Same request shape as POSTAsyncwithJSON but without the HTML check. The reply must parse as
     * a JSON object, or the result is null.
     */
    private class POSTAsyncSaveComment extends AsyncTask<JSONObject, Void, String> {




        @Override
        protected String doInBackground(JSONObject... output) {

            try {

                String retorno = "";
                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);


                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);
                Log.i(LOG_TAG, "Params: "+localjson.toString());
                HttpResponse response = httpclient.execute(httppost);

                Log.i(LOG_TAG, "Response: "+response);
                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);
                errorMsg=null;
                JSONObject jsonResult = new JSONObject(json);
                retorno = jsonResult.toString();

                return retorno;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }


    /**
     * Posts jsonToSend and hands back the reply body exactly as received.
     */
    private class POSTAsyncSetOccupancy extends AsyncTask<JSONObject, Void, String> {




        @Override
        protected String doInBackground(JSONObject... output) {

            try {

                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);


                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);

                Log.i("Refresh","At PostRequester");
                Log.i("Refresh", "Params: "+localjson.toString());
                // No status check: an error status still yields its body as the result, with
                // errorMsg null.
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);

                return json;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

    /**
     * Same raw-body behaviour as POSTAsyncSetOccupancy: post jsonToSend, return the body text.
     */
    private class POSTAsyncSendRating extends AsyncTask<JSONObject, Void, String> {




        @Override
        protected String doInBackground(JSONObject... output) {

            try {

                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);


                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);

                Log.i("Refresh","At PostRequester");
                Log.i("Refresh", "Params: "+localjson.toString());
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);

                return json;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

    /**
     * Posts jsonToSend and returns the body text unparsed; only request failures set errorMsg.
     */
    private class POSTAsyncSetCrawler extends AsyncTask<JSONObject, Void, String> {




        @Override
        protected String doInBackground(JSONObject... output) {

            try {

                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);


                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);

                Log.i("Refresh","At PostRequester");
                Log.i("Refresh", "Params: "+localjson.toString());
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);

                return json;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

    /**
     * Same as POSTAsyncSetOccupancy, but the request parameters are not logged.
     */
    private class POSTAsynGetFeed extends AsyncTask<JSONObject, Void, String> {




        @Override
        protected String doInBackground(JSONObject... output) {

            try {

                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);


                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);


                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);

                return json;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

    /**
     * Posts jsonToSend and keeps the parsed reply only when its "response" field reports success.
     */
    private class POSTAsyncEvents extends AsyncTask<JSONObject, Void, JSONObject> {


        @Override
        protected JSONObject doInBackground(JSONObject... output) {

            try {


                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);

                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);
                Log.i(LOG_TAG, "Params: "+localjson.toString());
                HttpResponse response = httpclient.execute(httppost);

                Log.i(LOG_TAG, "Response: "+response);
                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);
                JSONObject jsonResult;

                // The nested try separates a bad reply from a failed request. A non-JSON body, or
                // one lacking "response", gives an empty object with a message, while network
                // errors reach the outer catch and give null.
                try {
                     jsonResult = new JSONObject(json);
                    // The comparison ignores case, so OK, ok and Off-The-Grid all pass; any other
                    // value replaces the result with an empty object.
                    if(jsonResult.getString("response").toLowerCase().equals("ok") || jsonResult.getString("response").toLowerCase().equals("off-the-grid")) {
                        errorMsg = null;
                    } else {
                        errorMsg = "Response not OK";
                        jsonResult = new JSONObject();
                    }
                } catch (Exception e) {
                    errorMsg = "No JSON structure returned from server";
                    jsonResult = new JSONObject();
                }
                return jsonResult;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }
    
    /**
     * Posts login data, maps the server's status code to a result, and on success stores the
     * returned user locally.
     */
    private class POSTAsyncGetUser extends AsyncTask<JSONObject, Void, String> {
		@Override
		protected String doInBackground(JSONObject... output) {
		    // Declared outside the try so the catch falls through to the return below. An
		    // exception before the switch gives "", while one inside case 1 after retorno = json
		    // gives the raw body together with errorMsg.
		    String retorno = "";
			try {

				errorMsg=null;
				JSONObject localjson = output[0];
				HttpClient httpclient = new DefaultHttpClient();
				if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
				HttpPost httppost =new HttpPost(url);


				String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

				StringEntity se = new StringEntity(aux,"UTF-8");
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				httppost.setEntity(se);
				Log.i(LOG_TAG, "Params: "+localjson.toString());
				HttpResponse response = httpclient.execute(httppost);

				Log.i(LOG_TAG, "Response: "+response);
				HttpEntity entity = response.getEntity();
				String json= EntityUtils.toString(entity);


                // Calls this class's own preParseJson, whose codes differ from
                // POSTAsyncwithJSON's: here 1 means the user was found.
                switch (preParseJson(json)){
                    case 1:
                        retorno = json;
                        errorMsg=null;
                        // Reads "banter_user" and reparses its toString form, so either a nested
                        // object or a JSON string works. A missing key throws after retorno has
                        // been set.
                        JSONObject o = new JSONObject(json);
                        UserManager.getInstance().updateLocalUserData(new JSONObject(o.get("banter_user").toString()));
                        break;
                    case 2:
                        errorMsg = "User does not exist";
                        retorno = null;
                        break;
                    case 3:
                        errorMsg = "Wrong Password";
						retorno = null;
                        break;
                }
			} catch (Exception e) {
				errorMsg=e.toString();
				Log.e(LOG_TAG,"Error:  "+ errorMsg);
			}
			return retorno;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(responderCallback != null) 
	    		responderCallback.handlePostResponse(responseTag, result, errorMsg);
		}

        // Server codes: 610 -> 1 (found), 611 -> 3 (wrong password), anything else -> 2 (unknown user)
        protected int preParseJson(String js) {
            // A reply that cannot be parsed or lacks "response" leaves sRetorno empty, so the
            // result stays 2, the same as "609".
            int retorno = 2;
            String sRetorno = "";
            try {
                JSONObject o = new JSONObject(js);
                sRetorno = o.getString("response");
            } catch (Exception e){
                Log.d("Exception", "PostRequester.preParseJson2");
                e.printStackTrace();
            }

            if(sRetorno.equals("609")) {
                retorno = 2;
            }
            if(sRetorno.equals("610")) {
                    retorno = 1;
            }
            if(sRetorno.equals("611")) {
                    retorno = 3;
            }

            return retorno;
        }
	}
    /**
     * Like POSTAsyncEvents, but only a response of ok, in any case, keeps the parsed reply.
     */
    private class AsyncGetMedia extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... output) {
            try {

                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);
                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                httppost.setEntity(se);
                Log.i("PostRequester", "Params: "+localjson.toString());
                HttpResponse response = httpclient.execute(httppost);

                Log.i("PostRequester", "Response: "+response);
                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);
                JSONObject jsonResult;
                try {
                    jsonResult = new JSONObject(json);

                    // A body that is not JSON, or lacks "response", lands in the inner catch and
                    // gives an empty object.
                    if(jsonResult.getString("response").toLowerCase().equals("ok")) {
                        errorMsg = null;
                    } else {
                        errorMsg = "Response not OK";
                        jsonResult = new JSONObject();
                    }
                } catch (Exception e) {
                    errorMsg = "No JSON structure returned from server";
                    jsonResult = new JSONObject();
                }
                return jsonResult;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);

         }
    }


    /**
     * Plain GET of url with no parameters, returning the body text.
     */
    private class AsyncGet extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget =new HttpGet(url);

                ResponseHandler <String> responseHandler = new BasicResponseHandler();
                // A status of 300 or above throws, so the callback gets null and the exception
                // text.
                String responseBody = httpclient.execute(httpget, responseHandler);

                Log.i("AsyncGet", "At PostRequester, getOccupancyPlus");

                return responseBody;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

    /**
     * Posts jsonToSend and returns the reply parsed as a JSONObject, without checking any field.
     */
    private class POSTAsyncGetUsername extends AsyncTask<JSONObject, Void, JSONObject> {


        @Override
        protected JSONObject doInBackground(JSONObject... output) {

            try {


                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);

                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);

                Log.i("Refresh","At PostRequester");
                Log.i("Refresh", "Params: "+localjson.toString());
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);
                // Parse failures, such as an HTML page or a top-level JSON array, go to the catch
                // and give null.
                return new JSONObject(json);

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

    /**
     * Posts jsonToSend and returns the reply body as unparsed text.
     */
    private class POSTAsyncSetUserArea extends AsyncTask<JSONObject, Void, String> {


        @Override
        protected String doInBackground(JSONObject... output) {

            try {

                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);


                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);

                Log.i("Refresh","At PostRequester");
                Log.i("Refresh", "Params: "+localjson.toString());
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);

                return json;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

    /**
     * Same raw-body handling: the body text is returned whatever the HTTP status.
     */
    private class POSTAsyncSendLikeComment extends AsyncTask<JSONObject, Void, String> {


        @Override
        protected String doInBackground(JSONObject... output) {

            try {

                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);


                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);

                Log.i("Refresh","At PostRequester");
                Log.i("Refresh", "Params: "+localjson.toString());
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);

                return json;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

    /**
     * Returns the unparsed reply body, leaving JSON parsing to the String callback.
     */
    private class POSTAsyncGetComments extends AsyncTask<JSONObject, Void, String> {


        @Override
        protected String doInBackground(JSONObject... output) {

            try {


                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);


                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);

                Log.i("Refresh","At PostRequester");
                Log.i("Refresh", "Params: "+localjson.toString());
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);

                return json;

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

    /**
     * Same as POSTAsyncGetUsername: the reply is parsed into a JSONObject and returned unchecked.
     */
    private class POSTAsyncGetValidActions extends AsyncTask<JSONObject, Void, JSONObject> {


        @Override
        protected JSONObject doInBackground(JSONObject... output) {

            try {


                errorMsg=null;
                JSONObject localjson = output[0];
                HttpClient httpclient = new DefaultHttpClient();
                if(!url.substring(url.length() - 1, url.length()).equals("/")) url = url+"/";
                HttpPost httppost =new HttpPost(url);


                String aux=new String(localjson.toString().getBytes("UTF-8"),"UTF-8");

                StringEntity se = new StringEntity(aux,"UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);

                Log.i("Refresh","At PostRequester");
                Log.i("Refresh", "Params: "+localjson.toString());
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                String json= EntityUtils.toString(entity);
                // A reply that is not a JSON object throws and yields null, with the parse error
                // in errorMsg.
                return new JSONObject(json);

            } catch(Exception e) {
                errorMsg=e.toString();
                Log.e(LOG_TAG,"Error:  "+ errorMsg);

                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(responderCallback != null)
                responderCallback.handlePostResponse(responseTag, result, errorMsg);
        }
    }

}
