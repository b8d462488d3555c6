/*
 * Returns a new JSONArray holding the same objects, sorted in ascending order by the string value
 * stored under KEY_NAME; the input array is left unchanged.
 */
package cylelor.ezchat.chat.play.serviceez.outsidetool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArraySort
{
	public static JSONArray sort( JSONArray jsonArray, final String KEY_NAME )
	{
	     
	    try
	    {
	        JSONArray sortedJsonArray = new JSONArray();

	        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
	        // Every element must be a JSONObject, or getJSONObject throws, the outer catch takes
	        // over, and the method returns null.
	        for (int i = 0; i < jsonArray.length(); i++) {
	            jsonValues.add(jsonArray.getJSONObject(i));
	        }
	        System.out.println("Before Sorted JSONArray: " + jsonArray);
	        // Collections.sort is stable, so objects with equal values keep their input order.
	        Collections.sort( jsonValues, new Comparator()
	        {
	            @Override
	            public int compare( Object a, Object b )
	            {
	                String valA = new String();
	                String valB = new String();
	     
	                try
	                {
	                    // If either key is missing, the JSONException is caught and that side
	                    // stays an empty string, which sorts before every non-empty value. A
	                    // non-String value throws ClassCastException, which isn't caught here, so
	                    // the whole method returns null.
	                    valA = (String) ((JSONObject) a).get( KEY_NAME );
	                    valB = (String) ((JSONObject) b).get( KEY_NAME );
	                }
	                catch ( JSONException e )
	                {
	                    e.printStackTrace();
	                }
	 
	                // The comparison is by character code, so "10" sorts before "9" and uppercase
	                // before lowercase.
	                return valA.compareTo( valB );
	            }
	        });
	        for (int i = 0; i <jsonArray.length(); i++)
	        {
	            sortedJsonArray.put(jsonValues.get(i));
	        }
	     
	        return sortedJsonArray;
	    }
	        catch ( Exception e )
	    {
	        e.printStackTrace();
	    }
	    return null;
	}

}
