/*
 * Shows a filter dialog for finding chat partners by age, location, interest, order and photo, and
 * returns the choices to the caller. Interest items come from the JSON in the "ment" extra, sorted
 * by "idx" and placed after a placeholder first entry; the other lists come from string-array
 * resources. Earlier choices passed in mage_cur and the other *_cur extras are restored after each
 * adapter is set. Confirming returns result 1001 with all five values as strings; cancelling
 * returns 9999.
 */
package cylelor.ezchat.chat.play.serviceez.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.JsonArraySort;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Popup_ChatSearch extends Activity {
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    Handler handler = new Handler();

    Spinner spinner_age;
    Spinner spinner_location;
    Spinner spinner_interest;
    Spinner spinner_order;
    Spinner spinner_photo;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_popup_searchinchat);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        spinner_age = (Spinner) findViewById(R.id.spinner_age);
        spinner_location = (Spinner) findViewById(R.id.spinner_location);
        spinner_interest = (Spinner) findViewById(R.id.spinner_interest);
        spinner_order = (Spinner) findViewById(R.id.spinner_order);
        spinner_photo = (Spinner) findViewById(R.id.spinner_photo);

        Intent intent = getIntent();
        String ment = intent.getStringExtra("ment");
        String mage_cur = intent.getStringExtra("mage_cur");
        String mlocation_cur = intent.getStringExtra("mlocation_cur");
        String morder_cur = intent.getStringExtra("morder_cur");
        String minterest_cur = intent.getStringExtra("minterest_cur");
        String mphoto_cur = intent.getStringExtra("mphoto_cur");


        ArrayList<String> interestItems = new ArrayList<String>();
        // Position 0 is this placeholder, so the interest at sorted index i sits at spinner
        // position i + 1.
        interestItems.add("관심사");
        JSONArray jarray = null;

        try {
            JSONObject resultObj = new JSONObject(ment);
            jarray = resultObj.getJSONArray("itemlist");   // JSONArray 생성
            // sorting on the basis of JSONObject key named idx
            JSONArray mJsonArray = JsonArraySort.sort(jarray, "idx");

            ArrayList<String> strings = new ArrayList<String>();
            for (int i = 0; i < jarray.length(); i++) {
                strings.add(mJsonArray.getJSONObject(i).getString("interestment"));
            }
            // Names are added only after the whole loop succeeds, so a missing or malformed "ment"
            // leaves just the placeholder.
            interestItems.addAll(strings);
        } catch (Exception e) {
            e.printStackTrace();
        }


        ArrayAdapter<String> arrayAdapter_interest = new ArrayAdapter(Popup_ChatSearch.this,R.layout.s_item_spinner, interestItems);
        spinner_interest.setAdapter(arrayAdapter_interest);



        Button search_ok = (Button)findViewById(R.id.search_ok);
        Button search_no = (Button)findViewById(R.id.search_no);

        search_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();

                // Age is sent as position times ten: position 3 gives "30", and the restore below
                // divides by ten to get back to 3.
                resultIntent.putExtra("mAge",""+(spinner_age.getSelectedItemPosition()*10));
                // Location, order and photo are sent as item text, so their restore below has to
                // look the text up with getPosition.
                resultIntent.putExtra("mLocation",spinner_location.getSelectedItem().toString());
                resultIntent.putExtra("mOrder",spinner_order.getSelectedItem().toString());
                // Interest is sent as its spinner position, where 0 is the placeholder, not as
                // text.
                resultIntent.putExtra("mInterest",""+spinner_interest.getSelectedItemPosition());
                resultIntent.putExtra("mPhoto",spinner_photo.getSelectedItem().toString());

                setResult(1001,resultIntent);
                finish();
                // Applied right after finish() so the popup slides out at the bottom.
                overridePendingTransition(0, R.anim.s_push_bottom_out);
            }
        });
        search_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(9999);
                finish();
                overridePendingTransition(0, R.anim.s_push_bottom_out);
            }
        });


        String[] strings_age = getResources().getStringArray(R.array.age_val);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter(Popup_ChatSearch.this,R.layout.s_item_spinner, strings_age);
        spinner_age.setAdapter(arrayAdapter);
        if(mage_cur != null){
            // Reverses the age encoding, for example "30" / 10 selects position 3; a non-numeric
            // value makes parseInt throw NumberFormatException.
            spinner_age.setSelection((Integer.parseInt(mage_cur)/10));
        }

        String[] strings_location = getResources().getStringArray(R.array.location_spinner);
        ArrayAdapter<String> arrayAdapter_location = new ArrayAdapter(Popup_ChatSearch.this,R.layout.s_item_spinner, strings_location);
        spinner_location.setAdapter(arrayAdapter_location);
        if(mlocation_cur != null){
            int spinnerPosition = arrayAdapter_location.getPosition(mlocation_cur);
            spinner_location.setSelection(spinnerPosition);
        }

        String[] strings_order = getResources().getStringArray(R.array.order_spinner);
        ArrayAdapter<String> arrayAdapter_order = new ArrayAdapter(Popup_ChatSearch.this,R.layout.s_item_spinner, strings_order);
        spinner_order.setAdapter(arrayAdapter_order);
        if(morder_cur != null){
            int spinnerPosition = arrayAdapter_order.getPosition(morder_cur);
            spinner_order.setSelection(spinnerPosition);
        }

        if(minterest_cur != null){
            // The interest adapter is already set above, so the stored position can be selected
            // directly.
            spinner_interest.setSelection(Integer.parseInt(minterest_cur));
        }


        String[] strings_photo = getResources().getStringArray(R.array.photo_val);
        ArrayAdapter<String> arrayAdapter_photo = new ArrayAdapter(Popup_ChatSearch.this,R.layout.s_item_spinner, strings_photo);
        spinner_photo.setAdapter(arrayAdapter_photo);
        if(mphoto_cur != null){
            int spinnerPosition = arrayAdapter_photo.getPosition(mphoto_cur);
            spinner_photo.setSelection(spinnerPosition);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


}
