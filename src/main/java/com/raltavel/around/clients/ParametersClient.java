/*
 * Loads decoder parameters, events and supported areas from the server. The three load methods
 * send the same get_decoder_range request and differ only in the range body. The String overload
 * of handlePostResponse flattens the reply's decoder object into Parameters entries, replaces
 * MyApp.globalListParameters and MyApp.globalListSupportedAreas, and calls the success command.
 * The JSON overload does nothing.
 */
package com.raltavel.around.clients;

import android.util.Log;
import android.widget.Toast;

import com.drarevan.lib.network.BaseClient;
import com.raltavel.around.MyApp;
import com.raltavel.around.PostRequester;
import com.raltavel.models.Parameters;
import com.raltavel.models.SupportedArea;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParametersClient extends BaseClient implements PostRequester.PostResponder
{

	public ParametersClient(Command sCommand, Command fCommand) 
	{
		super(sCommand, fCommand);
	}

	/**
	 * Requests the decoder parameters range from the server
	 */
	public void loadParameters() 
	{
        Log.d("Parameters", "At ParametersClient.loadParameters");
        String toSend = getDataToSendParameters();

        PostRequester pRequest = new PostRequester("get_decoder_range",toSend,true,this,this.getClass().getSimpleName());
        pRequest.sendAsyncString();

	}
    public void loadEvents()
    {
        Log.d("Parameters", "At ParametersClient.loadEvents");
        String toSend = getDataToSendEvents();

        PostRequester pRequest = new PostRequester("get_decoder_range",toSend,true,this,this.getClass().getSimpleName());
        pRequest.sendAsyncString();

    }

    public void loadParametersAndEvents()
    {
        Log.d("GenericEvent", "At ParametersClient.loadParametersAndEvents");
        String toSend = getDataToSendParametersAndEvents();
        Log.d("GenericEvent", "sending "+toSend);

        PostRequester pRequest = new PostRequester("get_decoder_range",toSend,true,this,this.getClass().getSimpleName());
        pRequest.sendAsyncString();

    }
    /**
     * Ranges: 1 to 999 for loadParameters, 1000 to 2000 for loadEvents, 1 to 9000 for
     * loadParametersAndEvents. All go out under the same tag, so the server tells them apart only
     * by this body.
     */
    public String getDataToSendParameters()
    {
        String stringToReturn = "{\"range\":[1,999]}";
        return stringToReturn;
    }
    public String getDataToSendEvents()
    {
        String stringToReturn = "{\"range\":[1000,2000]}";
        return stringToReturn;
    }
    public String getDataToSendParametersAndEvents()
    {
        String stringToReturn = "{\"range\":[1,9000]}";
        return stringToReturn;
    }

    @Override
    public void handlePostResponse(String responseTag, JSONObject result,String errorMsg) {

    }

    @Override
	public void handlePostResponse(String responseTag, String result,String errorMsg) 
	{

        Log.d("Parameters", "At ParametersClient.handlePostResponse1");

        if((result != null) && (errorMsg == null))
		{
            try {

                // The reply must be an object holding a decoder object and a supported_areas
                // array; a missing or malformed top level raises JSONException, and the failure
                // command gets the prefix plus the raw reply.
                JSONObject jsonOutter = new JSONObject(result);
                JSONObject json = new JSONObject(jsonOutter.getString("decoder"));
                ArrayList<Parameters> auxList = new ArrayList<Parameters>();
                // i counts across every outer key, so ids run 0, 1, 2 and so on with no gaps. For
                // example, decoder {a:{x:1,y:2}, b:{z:3}} gives three entries with names a, a, b
                // and fields x, y, z, numbered in whatever order the key iterators return.
                int i = 0;

                Iterator<?> iter = json.keys();

                while(iter.hasNext())
                {
                    // A bad entry under one key is logged and the loop moves on; entries already
                    // added from that key stay in the list.
                    try{
                        String key = (String)iter.next();
                        JSONObject elementL2 = new JSONObject(json.getString(key));
                        Iterator<?> iterInner = elementL2.keys();
                        while(iterInner.hasNext()){
                            //the parameter or event inside
                            String innerKey = (String)iterInner.next();
                            Parameters pAux = new Parameters();
                            pAux.name = key;
                            pAux.field = innerKey;
                            pAux.value = elementL2.getString(innerKey);
                            pAux.id = i;
                            auxList.add(pAux);
                            i++;
                            Log.d("Parameters: ",Integer.toString(i)+" "+ pAux.name + " "+pAux.field+" "+pAux.value);
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }

                if (auxList != null)
                            MyApp.globalListParameters = auxList;

                // The areas list is reset before parsing and the parameters were already replaced
                // above. A missing or bad supported_areas therefore leaves the new parameters with
                // an empty or partial area list while the failure command runs.
                MyApp.globalListSupportedAreas = new ArrayList<SupportedArea>();
                JSONArray jsonAreas = new JSONArray(jsonOutter.getString("supported_areas"));

                for (int j = 0; j < jsonAreas.length(); j++){
                    SupportedArea supportedArea = new SupportedArea();
                    supportedArea.fromJSON(jsonAreas.getJSONObject(j));
                    MyApp.globalListSupportedAreas.add(supportedArea);
                }

                // Fixed placeholder text; the loaded data is read from MyApp's globals.
                successCommand.execute("Nothing really");
                Log.d("Parameters", "At ParametersClient.handlePostResponse2");
                Log.d("Parameters", "Updating par. Received: "+auxList.toString());

            }
            catch (JSONException e) {

                Log.w(this.getClass().getSimpleName(), e.toString());
                failCommand.execute("Error Code on Server" + result);

            }

		}
		else
		{
            // A null result or any error message shows a toast and reports a fixed text; errorMsg
            // itself is not passed on.
            Toast.makeText(
                    MyApp.getContext(),
                    "Something went wrong retrieving objects",
                    Toast.LENGTH_SHORT).show();

            failCommand.execute("Error Connecting to server");
		}
	}
}
